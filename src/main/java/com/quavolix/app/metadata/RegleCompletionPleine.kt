/*
 * Holds the pure arithmetic and wording behind bulk completion of entries. It covers progress
 * counters, time estimates, the replay condition, the retry condition for entries in error and the
 * summary line of a pass. chiffres clamps the raw counts into a consistent split, and
 * tempsRestantMs prefers a measured average over a starting value. duree renders milliseconds as
 * minutes or hours, rounded up.
 */
package com.quavolix.app.metadata

import com.quavolix.app.i18n.Tr

/**
 * Les règles et les chiffres de la complétion pleine des fiches.
 */
internal object RegleCompletionPleine {
    const val PAUSE_ERREURS_MS = 60_000L

    /** Délai après lequel une fiche en erreur est reprise. */
    const val REESSAI_ERREUR_MS = 60_000L
    const val PASSES_VIDES_MAX = 3

    const val ATTENTE_REFUS_MS = 15_000L
    const val MOYENNE_MIN_MS = 100L
    const val MOYENNE_MAX_MS = 30_000L

    /** Nombre de mesures à partir duquel la moyenne mesurée compte. */
    const val MESURES_MIN = 5

    /** Durée par fiche supposée faute d'autre valeur. */
    const val MOYENNE_DEPART_MS = 400L

    data class Chiffres(
        val total: Int,
        val completes: Int,
        val nonTrouvees: Int,
        val restant: Int,
    ) {
        /**
         * An empty total counts as fully done, and the Long product keeps completes * 100 from
         * overflowing. Example: 3 of 7 gives 42.
         */
        val pourcent: Int get() = if (total <= 0) 100 else (completes * 100L / total).toInt()
    }

    /**
     * Example: total 10, already tried 7 and completed 4 give 4 completed, 3 not found and 3
     * remaining. Tried 2 with completed 4 gives 0 not found rather than a negative count.
     */
    fun chiffres(total: Int, dejaEssayees: Int, completes: Int): Chiffres {
        val t = total.coerceAtLeast(0)
        val c = completes.coerceIn(0, t)
        val nf = (dejaEssayees - completes).coerceIn(0, t - c)
        return Chiffres(t, c, nf, (t - c - nf).coerceAtLeast(0))
    }

    /** Le bouton n'est actif qu'avec une valeur non vide et au moins une fiche. */
    fun boutonActif(serviceTmdb: String?, total: Int): Boolean =
        serviceTmdb != null && serviceTmdb.isNotBlank() && total > 0

    /**
     * Le relevé d'une passe, films ou séries.
     */
    fun releve(films: Boolean, completes: Int, nonTrouvees: Int, estime: Long, reel: Long,
               arrete: Boolean): String {
        val bilan = if (films)
            Tr.f("Fiches des films : %1\$d complétées, %2\$d non trouvées · temps estimé %3\$s, " +
                        "temps réel %4\$s", completes, nonTrouvees, duree(estime), duree(reel))
        else
            Tr.f("Fiches des séries : %1\$d complétées, %2\$d non trouvées · temps estimé %3\$s, " +
                        "temps réel %4\$s", completes, nonTrouvees, duree(estime), duree(reel))

        // The note about stopping early is appended only when arrete is true.
        return "$bilan" + if (arrete)
        {
            " · ${Tr.t("arrêté avant la fin, la suite reprendra au prochain appui")}"
        }
        else
        {
            ""
        }
    }

    /**
     * Le temps restant, à la moyenne mesurée si elle existe, sinon à la durée de départ.
     */
    fun tempsRestantMs(restant: Int, mesures: Int, dureeMesureeMs: Long,
                       depart: Long?): Long =
        tempsEstimeMs(restant, moyenneMesuree(mesures, dureeMesureeMs) ?: depart)

    fun moyenneMesuree(mesures: Int, dureeMesureeMs: Long): Long? {
        if (mesures < MESURES_MIN || dureeMesureeMs <= 0L) return null
            // Example: 6 measures totalling 1,800 ms give 300 ms, while 120 ms over 6 measures
            // gives 20, raised to 100.
            return (dureeMesureeMs / mesures).coerceIn(MOYENNE_MIN_MS, MOYENNE_MAX_MS)
    }

    fun tempsEstimeMs(restant: Int, depart: Long?): Long =
        restant.coerceAtLeast(0) * (depart ?: MOYENNE_DEPART_MS)

    /**
     * Rejoue tant qu'il reste des fiches et pas plus de PASSES_VIDES_MAX passes vides de suite.
     */
    fun reessayer(restant: Int, passesVidesSuite: Int): Boolean =
        restant > 0 && passesVidesSuite <= PASSES_VIDES_MAX

    /**
     * Une erreur se reprend quand rien ne la verrouille et qu'elle date d'au moins
     * REESSAI_ERREUR_MS.
     */
    fun erreurAReprendre(verrouDepuis: Long?, statut: String?, statutDepuis: Long?,
                         maintenant: Long): Boolean =
        verrouDepuis == null && statut == "ERROR" && statutDepuis != null &&
                maintenant - statutDepuis >= REESSAI_ERREUR_MS

    fun duree(ms: Long): String {
        // Arrondi à la minute supérieure.
        val minutes = (ms + 59_999L) / 60_000L
        // Values under one minute are tested before minutes, because even 1 ms already rounds up
        // to 1 min. Example: 61,000 ms gives "2 min", and 3,660,000 ms gives "1 h 01".
        return when {
            ms < 60_000L -> Tr.t("moins d'une minute")
            minutes < 60L -> Tr.f("%1\$d min", minutes)
            else -> Tr.f("%1\$d h %2\$02d", minutes / 60, minutes % 60)
        }
    }
}
