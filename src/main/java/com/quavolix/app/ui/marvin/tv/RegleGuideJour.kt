/*
 * Decides, without views, what the day guide opens on: which day offsets are allowed, the local
 * midnight of a day, which block is chosen and which blocks are visible, and whether a past
 * programme can be replayed from the archive. etat classifies a programme against the current time
 * and is shared by choisieAuDepart and rejouable. All times are epoch milliseconds.
 */
package com.quavolix.app.ui.marvin.tv

import java.util.Calendar
import java.util.TimeZone

/**
 * Décide sans vue ce que le guide doit dire au moment où il s'ouvre :
 * quel jour, quel bloc montrer, quelle émission tient l'écran.
 */
object RegleGuideJour {

    const val JOURS_APRES = 4
    private const val JOUR_MS = 86_400_000L

    /** Décalages de jour permis : en arrière selon les jours donnés, jusqu'à [JOURS_APRES] en avant. */
    fun jourPermis(decalage: Int, joursAvant: Int): Boolean =
        decalage in -joursAvant.coerceAtLeast(0)..<(1 + JOURS_APRES)

    const val VISIBLES = 8

    /** Minuit du jour décalé de [decalage] jours par rapport à [instant]. */
    fun debutJour(instant: Long, decalage: Int, zone: TimeZone = TimeZone.getDefault()): Long {
        // The clock fields are cleared before days are added, so the shift goes through the
        // calendar in the given zone.
        val calendrier = Calendar.getInstance(zone)
        calendrier.timeInMillis = instant
        calendrier.set(Calendar.HOUR_OF_DAY, 0)
        calendrier.set(Calendar.MINUTE, 0)
        calendrier.set(Calendar.SECOND, 0)
        calendrier.set(Calendar.MILLISECOND, 0)
        calendrier.add(Calendar.DAY_OF_MONTH, decalage)
        return calendrier.timeInMillis
    }

    /**
     * Le bloc choisi à l'ouverture : celui en cours le jour même, sinon le premier
     * à venir, sinon le dernier ; 0 pour un autre jour.
     */
    fun choisieAuDepart(
        debuts: List<Long>,
        fins: List<Long>,
        maintenant: Long,
        jourCourant: Boolean
    ): Int {
        if (!jourCourant || debuts.isEmpty()) return 0
        // A block with no matching end counts as running once it has started.
        debuts.indices.firstOrNull {
            etat(debuts[it], fins.getOrNull(it), maintenant) == Etat.EN_COURS
        }?.let { return it }
        // When all blocks have started and none is running, the last index is chosen.
        return debuts.indexOfFirst { it > maintenant }.takeIf { it >= 0 } ?: (debuts.size - 1)
    }

    /** Les indices montrés, le choisi en troisième position quand c'est possible. */
    fun fenetre(choisie: Int, total: Int, visibles: Int = VISIBLES): IntRange {
        if (total <= 0) return IntRange.EMPTY
        // With total 20 and visibles 8, choisie 10 gives 8 to 15, and choisie 19 gives 12 to 19.
        val debut = (choisie - 2)
            .coerceIn(0, (total - visibles).coerceAtLeast(0))
        return debut..<minOf(total, debut + visibles)
    }

    enum class Etat { PASSE, EN_COURS, A_VENIR }

    /** Une émission passée se rejoue si elle est dans l'archive, ni trop récente ni trop ancienne. */
    fun rejouable(
        debut: Long,
        fin: Long?,
        maintenant: Long,
        compteConfirme: Boolean,
        tvArchive: Int,
        debutArchiveMs: Long
    ): Boolean {
        if (!compteConfirme || tvArchive <= 0) return false
        if (etat(debut, fin, maintenant) != Etat.PASSE) return false
        val age = maintenant - debut
        // The age is counted from the start: with tvArchive 2, a programme that started three days
        // ago is refused, as is one younger than debutArchiveMs.
        return age >= debutArchiveMs && age <= tvArchive * JOUR_MS
    }

    fun etat(debut: Long, fin: Long?, maintenant: Long): Etat = when {
        debut > maintenant -> Etat.A_VENIR
        // A programme with no end stays EN_COURS once started, and an end equal to maintenant
        // already counts as passed.
        fin != null && fin <= maintenant -> Etat.PASSE
        else -> Etat.EN_COURS
    }
}
