/*
 * Merges a provider's ordered cast names with a list of actors whose photos may be known, and
 * formats the debug line that says where the shown cast came from. Names are matched by cle, so
 * differences in case and spacing collapse to one entry.
 */
package com.quavolix.app.actors

import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Le casting d'une fiche, calculé hors vue : la distribution du fournisseur dans son ordre, enrichie des
 * photos déjà connues, plafonnée à [MAX]. Pure logique, sans Android.
 */
object CastingFiche {

    /** Une entrée du casting : le nom (tel que le fournisseur l'écrit) et sa photo si elle est déjà connue. */
    data class Acteur(val nom: String, val photo: String?)

    /** D'où vient le casting affiché. */
    enum class Source { AUCUN, FOURNISSEUR, TMDB }

    /** Plafond du casting construit. */
    const val MAX = 20

    /**
     * @param cast les noms de la distribution, dans l'ordre du fournisseur.
     * @param connus les acteurs dont la photo est peut-être connue ; ceux absents de [cast] sont ajoutés
     * à la suite.
     */
    fun construire(cast: List<String>, connus: List<Acteur>): List<Acteur> {
        val parNom = LinkedHashMap<String, Acteur>()
        for (a in connus) {
            // On a repeated key the later actor replaces the earlier one but keeps the earlier
            // position in iteration order.
            if (a.nom.isNotBlank()) parNom.put(cle(a.nom), a)
        }
        val sortie = ArrayList<Acteur>()
        val vus = HashSet<String>()
        for (nomBrut in cast) {
            val nom = nomBrut.trim()
            // vus.add returns false for a key already emitted, so ["Ana", " ana ", "Bo"] yields
            // only Ana and Bo.
            if (nom.isEmpty() || !vus.add(cle(nom))) continue
            val connu = parNom[cle(nom)]
            // Seule une URL http(s) est gardée comme photo.
            sortie.add(Acteur(nom, connu?.photo?.takeIf { it.startsWith("http://") || it.startsWith("https://") }))
        }
        // Puis les acteurs connus absents de la distribution, dans leur ordre d'arrivée.
        for ((cleNom, connu) in parNom) {
            if (vus.add(cleNom)) {
                sortie.add(Acteur(connu.nom.trim(), connu.photo?.takeIf { it.startsWith("http://") || it.startsWith("https://") }))
            }
        }
        // The cap applies after the extras are appended, so actors outside the cast only appear
        // when the cast has fewer than 20 names.
        return sortie.take(MAX)
    }

    /** La ligne de relevé du bloc debug casting. */
    fun ligneRelevee(source: Source, total: Int, rienPourTmdb: Boolean, titre: String?): String {
        val libelle = when (source) {
            Source.AUCUN -> "aucun"
            Source.FOURNISSEUR -> "fournisseur"
            Source.TMDB -> "TMDB"
        }
        val base = "casting : $libelle ($total)"
        // For example, TMDB with 5 actors and nothing found for "Alien" gives "casting : TMDB (5)
        // · TMDB n'a rien trouvé pour « Alien »".
        return if (tmdbIntouvableAvecTitre(rienPourTmdb, titre)) {
            "$base · TMDB n'a rien trouvé pour « ${titre?.trim()} »"
        } else {
            base
        }
    }

    /** D'où vient la distribution affichée. */
    fun source(deposeACouleur: Boolean, total: Int): Source = when {
        // An empty cast is AUCUN even when deposeACouleur is true.
        total <= 0 -> Source.AUCUN
        deposeACouleur -> Source.TMDB
        else -> Source.FOURNISSEUR
    }

    /** « TMDB n'a rien trouvé » ne s'affiche qu'avec un titre non blanc. */
    private fun tmdbIntouvableAvecTitre(rienPourTmdb: Boolean, title: String?): Boolean =
        rienPourTmdb && !title.isNullOrBlank()

    /** Clé d'appariement d'un nom : minuscules, espaces réduits. */
    private fun cle(nom: String): String =
        nom.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()
}
