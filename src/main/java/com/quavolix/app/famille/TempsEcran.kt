/*
 * Pure arithmetic for a daily screen-time quota per profile. A profile's Limites can set a daily
 * duration, an end hour, or both, and a Jour holds the minutes used and the minutes granted by
 * extensions. restantMin keeps the stricter of the two remaining counts, and etat turns that count
 * into a state. ajouter and cleJour build the usage map, keyed by profile id and an AAAAMMJJ day
 * key, and the text helpers format durations and times of day.
 */
package com.quavolix.app.famille

/**
 * Le quota quotidien, en minutes de lecture effective, par profil : limiter
 * les enfants n'empêche pas un adulte de regarder.
 */
object TempsEcran {

    /** Le temps supplémentaire consenti à chaque prolongation réussie. */
    const val PROLONGATION_MIN = 15

    /** Seuil d'avertissement, en minutes restantes. */
    const val AVERTISSEMENT_MIN = 10

    /** Durées proposées pour le réglage d'un profil. */
    val DUREES_MIN = listOf(30, 60, 90, 120, 180)

    /** Pas des heures de fin proposées : des demi-heures. */
    const val PAS_HEURE_MIN = 30

    /** Heures de fin proposées, de 12 h à 23 h 30, en minutes depuis minuit. */
    val HEURES_FIN_MIN = (720..1410 step PAS_HEURE_MIN).toList()

    /** Libellé d'une durée choisie. */
    fun texteDuree(minutes: Int): String {
        // Examples: 90 gives "1 h 30", 45 gives "45 min" and 120 gives "2 h". Zero gives "0 min"
        // because the h == 0 branch is tested first.
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "${m} min"
            m == 0 -> "${h} h"
            else -> "${h} h ${m.toString().padStart(2, '0')}"
        }
    }

    /** Libellé d'une heure de journée, comme un humain la dit (14 h 30). */
    fun texteHeure(minutesDepuisMinuit: Int): String {
        val h = minutesDepuisMinuit / 60
        val m = minutesDepuisMinuit % 60
        // Example: 870 gives "14 h 30", and midnight (0) gives "0 h".
        return when (m == 0) {
            true -> "${h} h"
            false -> "${h} h ${m.toString().padStart(2, '0')}"
        }
    }

    /** Une minute entière ne se consomme qu'une fois complète : 30 s ne comptent pas. */
    fun minutes(secondes: Int): Int = secondes / 60

    /** Le quota d'un profil pour une journée. `null` = illimité. */
    data class Limites(val dureeParJourMin: Int? = null, val heureFinMin: Int? = null) {
        /**
         * Setting either bound is enough. With both null the profile is unlimited, and the monitor
         * falls back to its sparse check.
         */
        val active get() = dureeParJourMin != null || heureFinMin != null
    }

    /**
     * Usage for one profile on one day. prolongeMin raises both the duration bound and the
     * end-hour bound in restantMin.
     */
    data class Jour(val consommeMin: Int = 0, val prolongeMin: Int = 0)

    /** Ajoute à l'emploi du jour. Pure : testable sans Android. */
    fun ajouter(emploi: Map<String, Int>, idProfil: Int, jour: String, minutes: Int): Map<String, Int> {
        /**
         * Zero or negative minutes return the map unchanged, so no empty key is ever created.
         */
        if (minutes <= 0) return emploi
        /**
         * The key is the profile id, a colon, then the day key. If that key already holds 40,
         * adding 5 stores 45.
         */
        val cle = "$idProfil:$jour"
        return emploi + (cle to ((emploi[cle] ?: 0) + minutes))
    }

    /** Clé de journée au format AAAAMMJJ. */
    fun cleJour(annee: Int, mois1: Int, jour: Int): String =
        "%04d%02d%02d".format(annee, mois1, jour)

    /**
     * Extensions add up rather than replace: two calls give a prolongeMin of 30.
     */
    fun prolonger(jour: Jour): Jour = jour.copy(
        prolongeMin = jour.prolongeMin + PROLONGATION_MIN,
    )

    /** Ce qui reste du quota ce jour-là ; `null` si rien n'est imposé. Le plus strict des deux compteurs l'emporte. */
    fun restantMin(limites: Limites, jour: Jour, maintenantMin: Int): Int? {
        // Example: a 60-minute duration with 15 extended and 70 used leaves 5. An end at 1200 with
        // now at 1190 leaves 25. The minimum, 5, wins.
        val reste = listOfNotNull(
            limites.dureeParJourMin?.let { it + jour.prolongeMin - jour.consommeMin },
            limites.heureFinMin?.let { it + jour.prolongeMin - maintenantMin },
        )
        // When neither bound is set the list is empty, so the result is null.
        return reste.minOrNull()
    }

    enum class Etat { LIBRE, AVERTIR, BLOQUE, PROLONGE }

    fun etat(limites: Limites, jour: Jour, maintenantMin: Int): Etat {
        val reste = restantMin(limites, jour, maintenantMin) ?: return Etat.LIBRE
        return when {
            // The order matters. BLOQUE is tested before AVERTIR, and PROLONGE is reported only
            // when more than AVERTISSEMENT_MIN remain. With 15 extended, 25 remaining gives
            // PROLONGE and 8 remaining gives AVERTIR.
            reste <= 0 -> Etat.BLOQUE
            reste <= AVERTISSEMENT_MIN -> Etat.AVERTIR
            jour.prolongeMin > 0 -> Etat.PROLONGE
            else -> Etat.LIBRE
        }
    }
}
