/*
 * Defines the contract through which a remote control reads the app's state and drives it. It
 * covers live TV lists, channels and programmes, the player, replay, catalogue pages, detail
 * sheets, favourites, history and search, along with the plain data classes these calls return.
 * Live TV and player members have no default, so every implementation must provide them. The other
 * members answer null or INDISPONIBLE until overridden. Commands report their outcome as a
 * Resultat value.
 */
package com.quavolix.app.telecommande

import kotlin.Pair
/**
 * Le pont par lequel la télécommande interroge et pilote l'application.
 * Les méthodes avec une réponse par défaut renvoient `null` ou [Resultat.INDISPONIBLE]
 * quand l'application ne les prend pas en charge.
 */
interface PontTelecommande {

    fun listes(): List<Liste>?

    fun chaines(): List<Chaine>?

    fun programmes(): List<Programme>?

    fun zapper(id: String): Resultat

    fun changerListe(id: String?): Resultat

    /**
     * Takes a signed Int, and any range check is left to the implementation.
     */
    fun pas(sens: Int): Resultat

    fun lecteur(): Lecteur?

    fun commande(action: String, reglages: Map<String, String>): Resultat

    fun etat(): Etat?

    fun infos(): String?

    fun plus(id: String): Resultat = Resultat.INDISPONIBLE

    fun ouvrir(ecran: String, id: String): Resultat = Resultat.INDISPONIBLE

    fun ouvrirChaine(id: String): Resultat = Resultat.INDISPONIBLE

    fun naviguer(ecran: String): Resultat = Resultat.INDISPONIBLE

    fun replay(): VueReplay? = null

    fun replayJour(index: Int): Resultat = Resultat.INDISPONIBLE

    fun replayCanal(index: Int): Resultat = Resultat.INDISPONIBLE

    fun replayJouer(id: String): Resultat = Resultat.INDISPONIBLE

    fun catalogue(onglet: String): Catalogue? = null

    fun rayon(type: String, index: Int): Resultat = Resultat.INDISPONIBLE

    fun fiche(type: String, id: String): Fiche? = null

    fun favoris(): Perso? = null
    fun historique(): Perso? = null

    fun recherche(requete: String, domaine: String): List<Carte>? = null

    /**
     * The annotation makes InterruptedException a checked exception for Java callers, and pochette
     * is the only member that declares it. The default returns null at once.
     */
    @Throws(InterruptedException::class)
    fun pochette(type: String, id: String): ByteArray? = null

    fun touche(vk: String): Resultat = Resultat.INDISPONIBLE

    fun jouer(id: String, version: String, debut: Boolean): Resultat = Resultat.INDISPONIBLE

    fun langue(type: String, ordre: Int): Resultat = Resultat.INDISPONIBLE

    fun saison(ordre: Int): Resultat = Resultat.INDISPONIBLE

    /**
     * Every defaulted command returns INDISPONIBLE, so a caller sees the same value whether the
     * app refuses an action or simply lacks it.
     */
    enum class Resultat { OK, INCONNU, PROTEGEE, INDISPONIBLE }

    data class Lecteur(
        val type: String,
        val pause: Boolean,
        val pleinEcran: Boolean,
        val remplir: Boolean,
        val debut: Boolean,
        val replay: Boolean,
        val titre: String,
        val sousTitre: String,
        val position: Long,
        val duree: Long,
        val peutSauter: Boolean,
        val suivant: String,
        val audio: List<Piste>,
        val soustitres: List<Piste>,
        val son: Son,
        val veilleTexte: String,
        val veilleChoix: List<Pair<Int, String>>,
        val volume: Volume,
    )

    data class Son(
        val actif: Boolean,
        val preset: String,
        val probleme: String?,
        val presets: List<Pair<String, String>>,
    )

    data class Piste(val index: Int, val nom: String, val choisie: Boolean)

    /**
     * connu defaults to true, so a Volume is marked unknown only when it is built with connu set
     * to false.
     */
    data class Volume(
        val niveau: Int,
        val max: Int,
        val muet: Boolean,
        val connu: Boolean = true,
    )

    /**
     * Only liste and version are always present. The list id and channel fields may be null, and
     * ecran falls back to "tv" when not given.
     */
    data class Etat(
        val liste: String,
        val listeId: String?,
        val chaineId: String?,
        val chaine: String?,
        val version: String,
        val ecran: String = "tv",
    )

    /**
     * Unlike Chaine.id, this id is nullable, even though changerListe takes a non-null String.
     */
    data class Liste(val id: String?, val nom: String, val protegee: Boolean)

    /**
     * Only id and nom are required. The other fields default to null, empty strings and zero, so a
     * channel can be built from those two values alone.
     */
    data class Chaine(
        val id: String,
        val nom: String,
        val image: String? = null,
        val programme: String = "",
        val horaire: String = "",
        val progression: Int = 0,
    )

    data class Programme(val horaire: String, val titre: String, val courant: Boolean)

    data class Fiche(
        val type: String,
        val id: String,
        val titre: String,
        val infos: String,
        val note: String,
        val resume: String,
        val image: String?,
        val charge: Boolean,
        val reprise: String,
        val principal: String,
        val versions: List<Version>,
        val saisons: List<Saison>,
        val saison: Int,
        val episodes: List<Episode>,
    )

    data class Version(val id: String, val nom: String, val reprise: String)

    data class Saison(val nom: String, val episodes: Int)

    data class Episode(val id: String, val titre: String, val etat: String, val duree: String)

    /**
     * favoris and historique share this shape, which groups channels, films and series separately.
     */
    data class Perso(val tv: List<Chaine>, val films: List<Carte>, val series: List<Carte>)

    /**
     * rayon is an Int held next to the rayons list, matching the Int index that rayon(type, index)
     * accepts. langues defaults to empty and langue to 0.
     */
    data class Catalogue(
        val type: String,
        val rayons: List<Rayon>,
        val rayon: Int,
        val cartes: List<Carte>,
        val encore: Boolean,
        val charge: Boolean,
        val langues: List<String> = emptyList(),
        val langue: Int = 0,
    )

    data class Rayon(val nom: String, val protege: Boolean)

    data class Carte(val id: String, val titre: String, val detail: String, val note: String, val image: String?)

    /**
     * canal and jour are Ints kept beside the canaux and jours lists, matching the Int taken by
     * replayCanal and replayJour.
     */
    data class VueReplay(
        val canaux: List<Canal>,
        val canal: Int,
        val jours: List<String>,
        val jour: Int,
        val emissions: List<Emission>,
        val charge: Boolean,
        val erreur: String,
    )

    /**
     * jours here is an Int, unlike VueReplay.jours, which is a list of strings.
     */
    data class Canal(val id: String, val nom: String, val image: String?, val jours: Int)

    data class Emission(val id: String, val titre: String, val horaire: String, val duree: String, val direct: Boolean)
}
