/*
 * Decides what a film or series detail page shows: the badge, the main button's action and
 * minutes, the dates, the people in the credits, the suggested rank and how film versions are
 * grouped. Times are millisecond timestamps, and "now" is always passed in as an argument, so
 * every result depends only on the inputs. The badges use recent and modifieeDepuisLecture. The
 * series button uses RegleEpisodes.minutesRestantes. preselection uses conseillee, which uses
 * rangsDisponibles. regrouper passes key building and key merging to FilmVersionRules.
 */
package com.quavolix.app.ui.marvin.catalogue

import com.quavolix.app.film.FilmVersionRules

/** Règles pures de la fiche de détail d’un film ou d’une série. */
object RegleFiche {

    /** Âge maximal, en jours, d’un contenu marqué « Nouveau ». */
    const val JOURS_NOUVEAU: Int = 15

    /**
     * One day in milliseconds. It sets the newness window in recent and the one-day gap that
     * datesFiche needs before it shows a modification date.
     */
    private const val JOUR_MS = 86_400_000L

    enum class Action { REGARDER, REPRENDRE }

    enum class Badge { AUCUN, NOUVEAU, NOUVEL_EPISODE, VU }

    enum class Explication { PLUS_BELLE, AUCUNE, PLUS_LEGER, SI_SACCADE }

    enum class TypeDate { AJOUTE, MODIFIE }

    /** Bouton principal d’un film : action et minutes déjà vues. */
    data class BoutonFilm(val action: Action, val minutes: Int?)

    /** Bouton principal d’une série : action, épisode ciblé et minutes restantes. */
    data class BoutonSerie(val action: Action, val saison: Int, val episode: Int, val minutesRestantes: Int?)

    data class DateAffichee(val type: TypeDate, val ms: Long)

    /** Personne — nom et rôle réalisateur à part. */
    data class Personne(val nom: String, val realisateur: Boolean)

    fun badgeFilm(ajoute: Long, vu: Boolean, maintenant: Long): Badge = when {
        /**
         * Watched comes before new, so a recently added film that has been watched shows VU.
         */
        vu -> Badge.VU
        recent(ajoute, maintenant) -> Badge.NOUVEAU
        else -> Badge.AUCUN
    }

    /**
     * Badge d’une série : nouvel épisode si elle a été modifiée depuis la
     * dernière lecture, nouveauté si elle n’a jamais été lue et vient
     * d’être ajoutée.
     */
    fun badgeSerie(ajoute: Long, modifie: Long, vuJusquaMs: Long, maintenant: Long): Badge = when {
        modifieeDepuisLecture(modifie, vuJusquaMs) -> Badge.NOUVEL_EPISODE
        // A series with any reading time never shows NOUVEAU, even if just added. A change made
        // after the last reading shows NOUVEL_EPISODE whatever the date it was added.
        vuJusquaMs <= 0L && recent(ajoute, maintenant) -> Badge.NOUVEAU
        else -> Badge.AUCUN
    }

    fun boutonFilm(positionMs: Long): BoutonFilm {
        if (positionMs > 0L) {
            // The minutes watched are truncated and raised to at least 1: 150 000 ms gives 2, and
            // 20 000 ms gives 1.
            return BoutonFilm(Action.REPRENDRE, (positionMs / 60_000L).toInt().coerceAtLeast(1))
        }
        return BoutonFilm(Action.REGARDER, null)
    }

    fun boutonSerie(saison: Int, episode: Int, positionMs: Long, dureeMs: Long): BoutonSerie {
        if (positionMs > 0L) {
            // minutesRestantes can still return null here when the duration is unknown or has been
            // passed, so the button can be REPRENDRE with no minutes.
            return BoutonSerie(Action.REPRENDRE, saison, episode, RegleEpisodes.minutesRestantes(positionMs, dureeMs))
        }
        return BoutonSerie(Action.REGARDER, saison, episode, null)
    }

    /**
     * Premier rang disponible qui ne dépasse pas [derniere], sinon le plus
     * petit rang disponible.
     */
    fun conseillee(rangs: List<Int>, derniere: Int): Int? {
        val propositions = rangsDisponibles(rangs)
        // Ranks go from highest to lowest, so the first one at or below derniere is the highest
        // that fits; if none fits, the smallest is used. With [5, 3, 1], derniere 4 gives 3,
        // derniere 0 gives 1, and an empty list gives null.
        return propositions.firstOrNull { it <= derniere } ?: propositions.lastOrNull()
    }

    /** Date retenue pour la liste : la dernière de [datesFiche]. */
    fun dateListe(ajoute: Long, modifie: Long): DateAffichee? =
        datesFiche(ajoute, modifie).lastOrNull()

    /**
     * Date d’ajout, suivie de la date de modification quand celle-ci la
     * dépasse de plus d’un jour.
     */
    fun datesFiche(ajoute: Long, modifie: Long): List<DateAffichee> {
        // When there is no addition time, a positive modification time is shown as the addition
        // date.
        if (ajoute <= 0) return if (modifie > 0) listOf(DateAffichee(TypeDate.AJOUTE, modifie)) else emptyList()
        val ajouteEst = DateAffichee(TypeDate.AJOUTE, ajoute)
        // A modification made within one day of the addition is not shown.
        val transformeeVisible = modifie > ajoute + JOUR_MS
        return if (transformeeVisible) listOf(ajouteEst, DateAffichee(TypeDate.MODIFIE, modifie)) else listOf(ajouteEst)
    }

    /**
     * Level 4 and above share PLUS_BELLE. Level 1, zero and negative levels all fall to
     * SI_SACCADE.
     */
    fun explication(niveau: Int): Explication = when {
        niveau >= 4 -> Explication.PLUS_BELLE
        niveau == 3 -> Explication.AUCUNE
        niveau == 2 -> Explication.PLUS_LEGER
        else -> Explication.SI_SACCADE
    }

    /** Heures et minutes d’une durée en minutes. */
    fun heuresMinutes(minutes: Int): Pair<Int, Int> {
        // Une durée négative compte pour zéro.
        val total = if (minutes < 0) 0 else minutes
        // For example, 135 minutes gives (2, 15).
        return Pair(total / 60, total % 60)
    }

    /** Page d’ouverture de la liste Films. */
    fun listeDepartFilms(dernierOngletSeries: Int): Int = if (dernierOngletSeries > 0) 1 else 0

    /** Page d’ouverture de la liste Séries. */
    fun listeDepartSeries(dernierOngletSeries: Int): Int = if (dernierOngletSeries > 0) 0 else 1

    /**
     * A zero or negative reading time means the item was never read, so no change can count as
     * made since reading.
     */
    fun modifieeDepuisLecture(modifie: Long, lecture: Long): Boolean = lecture > 0L && modifie > lecture

    /**
     * Personnes d’un générique : au plus deux réalisateurs (séparés par
     * « , » ou « / »), puis les acteurs restants jusqu’à [maxCastes]
     * personnes en tout. Doublons écartés sans tenir compte de la casse ;
     * un acteur déjà réalisateur n’est pas répété. Acteurs en tête.
     */
    fun personnes(casts: List<String>, realisateur: String?, maxCastes: Int = 12): List<Personne> {
        // "A, b / a / C" is split on both separators, trimmed and deduplicated case-insensitively,
        // then cut to A and b.
        val reals = (realisateur ?: "")
            .split(',', '/')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
            .take(2)
        val clesReal = reals.map { it.lowercase() }.toHashSet()
        // vus.add returns false for a name already seen, so only the first spelling of each actor
        // is kept. It runs only after the director check has passed.
        val vus = HashSet<String>()
        // Directors take part of the quota: with maxCastes 12 and two directors, at most 10 actors
        // are kept. A negative quota is clamped to zero.
        val castes = casts
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.lowercase() !in clesReal && vus.add(it.lowercase()) }
            .take((maxCastes - reals.size).coerceAtLeast(0))
        return castes.map { Personne(it, realisateur = false) } +
            reals.map { Personne(it, realisateur = true) }
    }

    /** Sélection restaurée si elle est encore proposée, sinon le rang conseillé. */
    fun preselection(rangs: List<Int>, restaure: Int?, derniere: Int): Int? {
        // The restored rank is checked against the filtered rangsDisponibles, not against the
        // raw list.
        val r = restaure?.takeIf { it in rangsDisponibles(rangs) }
        return r ?: conseillee(rangs, derniere)
    }

    /** Rangs strictement positifs, sans doublons, du plus grand au plus petit. */
    fun rangsDisponibles(rangs: List<Int>): List<Int> =
        rangs.filter { it > 0 }.toMutableSet().toList().sortedWith(reverseOrder())

    /** Ajouté depuis moins de [JOURS_NOUVEAU] jours. */
    fun recent(ajoute: Long, maintenant: Long): Boolean =
        ajoute > 0L && ajoute >= maintenant - JOURS_NOUVEAU * JOUR_MS

    /**
     * Indices des versions d’un même film, regroupés par clé de groupe
     * après fusion des clés équivalentes, dans l’ordre de première
     * apparition.
     */
    fun regrouper(
        titres: List<String>,
        dates: List<String?>,
        tmdb: List<String>,
    ): List<List<Int>> {
        // dates may be shorter than titres, because getOrNull gives null for missing entries, but
        // tmdb must have at least as many entries as titres.
        val clees = titres.indices.map { i ->
            FilmVersionRules.groupKey(titres[i], dates.getOrNull(i), tmdb[i])
        }
        // A key with no entry in the merge map stands for itself in the next step.
        val fusion = FilmVersionRules.mergedKeys(clees.toSet())
        // The LinkedHashMap keeps groups in the order their first member appears, and the indices
        // inside each group stay in ascending order.
        val groupes = LinkedHashMap<String, MutableList<Int>>()
        clees.forEachIndexed { i, clef -> groupes.getOrPut(fusion[clef] ?: clef) { mutableListOf() }.add(i) }
        return groupes.values.toList()
    }
}
