/*
 * Works out, from plain lists and numbers, what a season's episode list shows: the to-watch
 * marker, each episode's state, which episodes count as new, the remaining minutes, the position
 * marker and the range of images to preload. Each function depends only on its arguments, so they
 * can be called in any order. minutesRestantes is also used by RegleFiche.boutonSerie.
 */
package com.quavolix.app.ui.marvin.catalogue

/**
 * Règles pures de la liste d’épisodes : marqueur « À voir », états d’un
 * épisode, repère de progression et fenêtre d’images à précharger —
 * autant de fonctions déterministes, sans aucune dépendance Android.
 */
object RegleEpisodes {

    /** Marge d’images préchargées de chaque côté de l’épisode courant. */
    const val MARGE_IMAGES: Int = 2

    /**
     * État d’un épisode dans la liste saison, dans cet ordre de priorité :
     * en cours de lecture > vu > nouveau > à voir.
     */
    enum class Etat { VU, EN_COURS, NOUVEAU, A_VOIR }

    /**
     * Épisode marqué « À voir », ou `null` pour une liste vide.
     *
     * Sans repère, ou avec un repère absent de la liste : le premier
     * épisode. Repère terminé : l’épisode suivant, ou le repère lui-même
     * s’il est le dernier. Repère non terminé : le repère lui-même.
     *
     * @param episodes épisodes de la saison, dans l’ordre d’affichage
     * @param dernierVuParSaison dernier épisode repéré, `null` pour une
     *  saison jamais entamée
     * @param termine prédicat : cet épisode est-il terminé ?
     */
    fun aVoir(
        episodes: List<String>,
        dernierVuParSaison: String?,
        termine: (String) -> Boolean,
    ): String? {
        if (episodes.isEmpty()) return null
        // indexOf returns -1 for a marker that is not in the list, so a null marker and an unknown
        // one both take the first-episode branch.
        val indexRepere = if (dernierVuParSaison != null) episodes.indexOf(dernierVuParSaison) else -1
        if (indexRepere < 0) return episodes.first()
        return if (termine(episodes[indexRepere])) {
            // getOrNull gives null past the end, and the elvis turns that back into the marker:
            // with [a, b, c], a finished b gives c and a finished c gives c.
            episodes.getOrNull(indexRepere + 1)
                ?: episodes[indexRepere] // dernier de la saison, terminé : pas de suivant
        } else {
            episodes[indexRepere] // repère non terminé → on cible l'épisode en cours
        }
    }

    /**
     * État d’un épisode dans la liste saison. Priorité : en cours > vu >
     * nouveau > à voir.
     */
    fun etat(visionne: Boolean, positionMSec: Long, nouveau: Boolean): Etat = when {
        // A positive position wins over the watched flag, so an episode already watched but
        // restarted shows as in progress.
        positionMSec > 0L -> Etat.EN_COURS
        visionne -> Etat.VU
        nouveau -> Etat.NOUVEAU
        else -> Etat.A_VOIR
    }

    /** Indices d’images à précharger autour de l’épisode [index]. */
    fun imagesAutour(index: Int, taille: Int, marge: Int): IntRange {
        // Returning early for an empty list keeps coerceIn(0, -1) from being called, because it
        // would throw.
        if (taille <= 0) return IntRange.EMPTY
        val i = index.coerceIn(0, taille - 1)
        // The window grows by the caller's marge plus the fixed MARGE_IMAGES on each side, then is
        // clamped to the list: index 5, taille 8, marge 1 gives 2..7.
        val debut = (i - marge - MARGE_IMAGES).coerceAtLeast(0)
        val fin = (i + marge + MARGE_IMAGES).coerceAtMost(taille - 1)
        return debut..fin
    }

    /**
     * Minutes restantes, arrondies à la minute supérieure (au moins 1), ou
     * `null` sans position ni durée exploitables.
     */
    fun minutesRestantes(positionMs: Long, dureeMs: Long): Int? {
        // The result is null before playback starts, when the duration is unknown, and once the
        // position reaches the duration.
        if (positionMs > 0L && dureeMs > 0L && positionMs < dureeMs) {
            // Adding 59 999 before the division rounds up: 90 000 ms remaining gives 149 999 / 60
            // 000 = 2 minutes.
            return ((dureeMs - positionMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
        }
        return null
    }

    /**
     * Épisodes placés après le dernier épisode vu ; vide si la règle est
     * désactivée ou si aucun épisode n’a été vu.
     */
    fun nouveaux(episodes: List<String>, actif: Boolean, vu: (String) -> Boolean): Set<String> {
        if (!actif) return emptySet()
        // indexOfLast takes the latest watched episode in display order, even if earlier ones are
        // unwatched: with [e1, e2, e3] and only e1 watched, the result is {e2, e3}.
        val dernierVu = episodes.indexOfLast(vu)
        if (dernierVu < 0) return emptySet()
        return episodes.drop(dernierVu + 1).toSet()
    }

    /**
     * Repère de progression : numéro de l’épisode courant sur le total, et
     * la fraction correspondante. Null pour une liste vide.
     */
    data class Repere(val numero: Int, val total: Int, val fraction: Float)

    fun repere(index: Int, taille: Int): Repere? {
        if (taille <= 0) return null
        /**
         * The index is clamped, then made 1-based, so an out-of-range index sticks to an end:
         * index 9 with taille 4 gives 4 of 4 and fraction 1.0.
         */
        val numero = index.coerceIn(0, taille - 1) + 1
        return Repere(numero = numero, total = taille, fraction = numero.toFloat() / taille)
    }

    /** Le repère ne s’affiche qu’au-delà de [seuil] épisodes. */
    fun repereVisible(taille: Int, seuil: Int): Boolean = taille > seuil
}
