/*
 * Pure rules for media cards. They merge TMDb fields into an existing card, match actor names and
 * decide when to query the VOD provider. They also decide when to re-query TMDb after a language
 * change and which status to leave after a failed attempt. Actor matching goes through
 * nomNormalise, which removes diacritics after NFD decomposition, lowercases, and collapses every
 * run of other characters into one space.
 */
package com.quavolix.app.maintenance

import com.quavolix.app.metadata.LanguesTmdb
import java.text.Normalizer
import kotlin.Pair
/**
 * Règles pures du moteur des fiches médias.
 *
 * Elles décrivent quand demander, quel statut poser après un échec et ce qui entre
 * dans une fiche. Aucune ne touche au disque.
 */
object ReglesFichesMedias {

    /** Champ du synopsis, toujours repris de TMDb lors d'une fusion. */
    const val CHAMP_SYNOPSIS = "overview"

    /** Instant d'initialisation des règles, sur l'horloge murale. */
    val DEBUT_LANCEMENT_MS: Long = System.currentTimeMillis()

    /**
     * Champs TMDb à écrire dans la fiche : les valeurs vides sont ignorées, et un champ
     * déjà renseigné n'est remplacé que s'il s'agit du synopsis ou d'un champ de [forces].
     */
    fun fusionTmdb(
        actuel: Map<String, String?>,
        tmdb: Map<String, String?>,
        forces: Collection<String> = emptyList(),
    ): Map<String, String> {
        val resultat = LinkedHashMap<String, String>()
        for ((cle, valeur) in tmdb) {
            // Null and blank TMDb values are dropped, and kept values are trimmed, so an empty
            // TMDb field never erases anything.
            val propre = valeur?.trim() ?: ""
            if (propre.isEmpty()) continue
            // Example: a current title "X" with a TMDb title "Y" is skipped unless title is in
            // forces, while overview is always taken. The result holds only fields to write, in
            // TMDb order.
            if (cle != CHAMP_SYNOPSIS && !forces.contains(cle)) {
                val existant = actuel[cle]
                if (existant != null && existant.isNotBlank()) continue
            }
            resultat[cle] = propre
        }
        return resultat
    }

    /**
     * Acteurs de la fiche : pour chaque nom TMDb, l'alias correspondant repris sous ce nom ;
     * sans noms TMDb, les alias tels quels.
     */
    fun acteursFiche(
        acteursTmdb: List<String>,
        alias: List<Pair<*, *>>,
    ): List<Pair<*, *>> {
        // With TMDb names, any actor without a matching alias is dropped and the order follows
        // TMDb. If several aliases match, the first one wins.
        if (acteursTmdb.isEmpty()) return alias
        return acteursTmdb.mapNotNull { nom ->
            alias.firstOrNull { memeActeur(nom, it.first as String) }
                ?.let { Pair(nom, it.second) }
        }
    }

    /** Vrai si le fournisseur VOD doit être interrogé pour un film. */
    fun demandeFournisseurFilm(derniereVerificationProvider: Long?, aAuMoinsUnePhoto: Boolean): Boolean =
        derniereVerificationProvider == null || !aAuMoinsUnePhoto

    fun demandeFournisseurSerie(
        derniereVerificationProvider: Long?,
        desSaisonsOntDesEpisodes: Boolean,
        seriesDistinctes: Int,
        seuil: Long,
    ): Boolean {
        // For a series: query if it was never checked, or if no season has episodes. Otherwise
        // query only when no distinct series was found and the last check is older than seuil.
        if (derniereVerificationProvider == null) return true
        if (!desSaisonsOntDesEpisodes) return true
        return seriesDistinctes == 0 && derniereVerificationProvider < seuil
    }

    /** Vrai si deux noms d'acteurs sont identiques une fois normalisés. */
    fun memeActeur(a: String, b: String): Boolean {
        val na = nomNormalise(a)
        // An empty normalised name never matches, so two names made only of punctuation are not
        // the same actor.
        return na.isNotEmpty() && na == nomNormalise(b)
    }

    fun redemandePourLangue(
        flags: DetailCheckStore.Flags,
        cleTmdb: Boolean,
        langueCourante: String,
        maintenant: Long,
    ): Boolean {
        if (!cleTmdb) return false
        if (flags.tmdbId == null) return false
        // La langue reçue est déjà la langue courante.
        if (LanguesTmdb.langueRecue(flags.tmdbLang) == langueCourante) return false
        val last = flags.tmdbCheckedAt
        // Un échec de moins d'une heure n'est pas retenté.
        if (flags.tmdbStatus == "ERROR" && last != null && maintenant - last < 3600_000L) return false
        return true
    }

    /**
     * Statut après une tentative qui ne comble pas la fiche : "FOUND" si un identifiant
     * TMDb est connu et l'appel non refusé, "ERROR" sinon.
     */
    fun statutApresEchec(tmdbId: Long?, appelRefuse: Boolean): String =
        if (tmdbId != null && !appelRefuse) "FOUND" else "ERROR"

    /** Wikidata n'est interrogé que sans clé TMDb. */
    fun wikidataAutorise(
        cleTmdb: Boolean,
    ): Boolean = !cleTmdb

    /** Nom sans accents, en minuscules, réduit aux lettres et chiffres séparés par des espaces. */
    private fun nomNormalise(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()
            .replace("[^a-z0-9]+".toRegex(), " ")
            .trim()
}
