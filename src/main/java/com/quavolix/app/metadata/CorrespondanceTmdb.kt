/*
 * Decides whether a proposed TMDB record matches a stream, using only its arguments and
 * TitleCleaner. The stream's years come from the cleaned name first, then from the first
 * four-digit year in each scraped title, capped at next year. choisir keeps only candidates whose
 * normalized title equals the stream name, or the name plus one of its years, and then ranks them
 * by year distance. reverifier later re-checks the chosen record by title and year and returns a
 * Verdict instead of ranking.
 */
package com.quavolix.app.metadata

import java.util.Calendar
import kotlin.math.abs

/**
 * Décision pure qui garde ou rejette une fiche TMDB proposée.
 */
object CorrespondanceTmdb {

    const val REGLES = 2

    /** Une année de 1900 à 2099 qui ne touche aucun autre chiffre. */
    private val ANNEE = Regex("(?<!\\d)(19\\d{2}|20\\d{2})(?!\\d)")

    /**
     * Keeps a year only from 1900 to anneeMax inclusive; a null or out-of-range year gives null,
     * so callers skip it.
     */
    private fun anneeValide(anneeMax: Int, annee: Int?): Int? =
        annee?.takeIf { it in 1900..anneeMax }

    /**
     * Vrai si [candidat] peut être le film du flux à l'année [annee].
     * Pas d'année côté flux : vrai. Pas d'année côté fiche : faux.
     *
     * Tolérance d'un an dans les deux sens.
     */
    fun anneeCompatible(annee: Int?, candidat: Candidat): Boolean =
        annee == null || (candidat.annee != null && abs(candidat.annee - annee) <= 1)

    /**
     * L'année du flux, cherchée d'abord dans le nom nettoyé, puis dans les titres scrapés.
     *
     * Pas de millésime : null.
     */
    fun anneeDuFlux(
        nomFlux: String,
        titres: List<String?> = emptyList(),
        anneeCourante: Int = Calendar.getInstance().get(Calendar.YEAR),
    ): Int? {
        // Next year is still accepted: with anneeCourante 2024, 2025 passes and 2026 is dropped.
        val anneeMax = anneeCourante + 1
        anneeValide(anneeMax, TitleCleaner.clean(nomFlux, null).year?.toIntOrNull())?.let { return it }
        for (titre in titres) {
            // Only the first year matched in each title counts, and the first valid one wins, so
            // later titles are not read once a year is found.
            anneeValide(anneeMax, titre?.let { ANNEE.find(it) }?.value?.toIntOrNull())?.let { return it }
        }
        return null
    }

    /**
     * Les années du flux, sans doublon et dans l'ordre : celle du nom nettoyé, puis celles
     * des titres scrapés.
     * Pas de millésime → liste vide.
     */
    fun anneesDuFlux(
        nomFlux: String,
        titres: List<String?> = emptyList(),
        anneeCourante: Int = Calendar.getInstance().get(Calendar.YEAR),
        inclureNettoyage: Boolean = true,
    ): List<Int> {
        val anneeMax = anneeCourante + 1
        // A linked set keeps first-found order while dropping repeats, so name 2001 with titles
        // 2001 and 1999 gives [2001, 1999].
        val trouvees = linkedSetOf<Int>()
        // Unlike anneeDuFlux, the cleaning pass can be turned off through inclureNettoyage.
        TitleCleaner.clean(nomFlux, null, inclureNettoyage)
            .year?.toIntOrNull()?.let { anneeValide(anneeMax, it) }?.let { trouvees.add(it) }
        titres.forEach { titre ->
            ANNEE.find(titre ?: "")?.value?.toIntOrNull()?.let { anneeValide(anneeMax, it) }?.let(trouvees::add)
        }
        return trouvees.toList()
    }

    /**
     * Vérification avant écriture : le tri de [choisir] ne refuse jamais, il départage.
     *
     * - [Verdict.CONFIRME] : à écrire.
     * - [Verdict.REFUSE] : non.
     * - [Verdict.RECHERCHE] : le bon titre, mais l'année ne confirme pas la fiche.
     */
    fun reverifier(nom: String, annee: Int?, anneeAlternative: Int?, candidat: Candidat): Verdict {
        val bonTitre = titreIdentique(nom, candidat)
        // Sans titre identique : un titre de la fiche auquel il ne manque que des lettres.
        val titreApproche = !bonTitre && listOf(candidat.titre, candidat.titreOriginal)
            .any { t -> t != null && TitleCleaner.lettresManquantes(nom, t) != null }
        // With neither an identical nor an approaching title, the year is never consulted.
        if (!bonTitre && !titreApproche) return Verdict.REFUSE
        return when {
            annee != null -> when {
                anneeCompatible(annee, candidat) -> Verdict.CONFIRME
                // When the year is off by more than one, an identical title still earns RECHERCHE
                // and an approaching one is refused; stream 2010 against record 2012 shows both
                // cases.
                bonTitre -> Verdict.RECHERCHE
                else -> Verdict.REFUSE
            }
            // Le flux n'a pas de millésime, mais l'année alternative contredit la fiche.
            anneeAlternative != null && candidat.annee != null &&
                abs(candidat.annee - anneeAlternative) > 1 ->
                if (bonTitre) Verdict.RECHERCHE else Verdict.REFUSE
            // With no stream year and no contradiction, an approaching title is confirmed, while
            // an identical one falls to RECHERCHE.
            titreApproche -> Verdict.CONFIRME
            else -> Verdict.RECHERCHE
        }
    }

    /** Un titre du candidat, normalisé, est le nom du flux normalisé. */
    fun titreIdentique(nomFlux: String, candidat: Candidat): Boolean {
        val normalise = TitleCleaner.normalize(nomFlux)
        // An empty normalized name never matches, even a title that also normalizes to empty.
        return normalise.isNotEmpty() && titresDe(candidat).any { TitleCleaner.normalize(it) == normalise }
    }

    /** Même titre que le flux, année du flux dans le titre (« Saturday Night Fever 1977 »). */
    fun titreAvecAnnee(nomFlux: String, annees: List<Int>, candidat: Candidat): Boolean {
        val normalise = TitleCleaner.normalize(nomFlux)
        if (normalise.isEmpty()) return false
        // Each stream year is appended to the raw name before normalizing, so name X with years
        // [1977] matches a record titled X 1977.
        val avecAnnee = annees.map { TitleCleaner.normalize("$nomFlux $it") }.toSet()
        return titresDe(candidat).any { TitleCleaner.normalize(it) in avecAnnee }
    }

    /** L'écart en années d'un candidat numéroté, clé du classement ; appelé aussi par un répartiteur partagé. */
    @JvmStatic
    fun comparerEcartAnnee(anneesFlux: List<Int>, candidat: IndexedValue<Candidat>): Int = ecart(anneesFlux, candidat.value)

    /** Écart à l'année du flux la plus proche ; fiche sans année : le plus grand écart. */
    private fun ecart(annees: List<Int>, candidat: Candidat): Int =
        candidat.annee?.let { a -> annees.minOf { abs(a - it) } } ?: Int.MAX_VALUE

    /**
     * Le meilleur des [candidats] pour un nom et une année du flux, ou null.
     */
    fun choisir(nomFlux: String, annee: Int?, candidats: List<Candidat>): Candidat? =
        choisir(nomFlux, listOfNotNull(annee), candidats)

    /**
     * Le meilleur des [candidats] pour [nomFlux], parmi ceux dont le titre est identique ou
     * porte une année du flux :
     * - sans année du flux, le premier ;
     * - sinon le plus proche en année parmi ceux d'une année compatible, à égalité l'ordre
     *   d'origine ;
     * - à défaut, le premier retenu.
     */
    fun choisir(nomFlux: String, anneesFlux: List<Int>, candidats: List<Candidat>): Candidat? {
        // Titles gate every candidate before years are examined; if none is left, the result is
        // null.
        val compatibles = candidats.filter { titreIdentique(nomFlux, it) || titreAvecAnnee(nomFlux, anneesFlux, it) }
        if (anneesFlux.isEmpty()) return compatibles.firstOrNull()
        // Among candidates within one year of any stream year, the smallest distance wins, and
        // ties go to the lower index: years [2000] with records 2001, 2000, 1999 pick 2000. If
        // none is within one year, the first title match is returned anyway.
        return compatibles
            .withIndex()
            .filter { anneesFlux.any { a -> anneeCompatible(a, it.value) } }
            .minWithOrNull(compareBy({ comparerEcartAnnee(anneesFlux, it) }, { it.index }))?.value
            ?: compatibles.firstOrNull()
    }

    /**
     * A null annee makes anneeCompatible false whenever the stream has a year, and ranks the
     * record last in ecart.
     */
    data class Candidat(
        val id: Long,
        val titre: String?,
        val titreOriginal: String?,
        val annee: Int?,
        val autresTitres: List<String> = emptyList(),
    )

    /** CONFIRME : à écrire. REFUSE : non. RECHERCHE : le bon titre, mais l'année ne confirme pas. */
    enum class Verdict { CONFIRME, REFUSE, RECHERCHE }

    /** Le titre, le titre original (s'ils existent), puis les autres titres. */
    fun titresDe(candidat: Candidat): List<String> =
        listOfNotNull(candidat.titre, candidat.titreOriginal) + candidat.autresTitres
}
