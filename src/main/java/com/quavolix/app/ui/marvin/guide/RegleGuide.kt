/*
 * Pure time arithmetic for a programme guide grid whose window starts on a half-hour and spans
 * five 30-minute slots. Functions place that window through shortcuts, rounding, clamping and
 * following a chosen slot, then express programmes and the now-line as fractions of it. Others
 * decide a programme's state and OK action, the slot to select on a channel, list scrolling, and
 * whether the EPG range already read still covers the window. No state is kept beyond constants:
 * every call takes millisecond instants and a TimeZone that defaults to the device's.
 */
package com.quavolix.app.ui.marvin.guide

import java.util.Calendar
import java.util.TimeZone

/**
 * Le calcul du guide, sans effet de bord.
 */
internal object RegleGuide {

    internal const val MINUTE_MS = 60_000L

    /** Étape temporelle : les créneaux sont alignés sur la demi-heure. */
    internal const val PAS_MS = 30L * MINUTE_MS

    /** Fenêtre visible par rangée : 2 h 30, soit 5 créneaux. */
    internal const val FENETRE_MS = 5L * PAS_MS

    internal const val LIGNES = 6

    /** Heure de début du raccourci « ce soir ». */
    internal const val HEURE_SOIR = 21

    /** Un créneau horaire, de [debut] inclus à [fin] exclu, en millisecondes. */
    internal data class Creneau(val debut: Long, val fin: Long)

    internal enum class Etat { PASSE, EN_COURS, A_VENIR }

    /**
     * Ce que vaut la touche OK sur une émission.
     */
    internal enum class ActionOk { REGARDER, REVOIR, ME_PREVENIR, ANNULER_RAPPEL, AUCUNE }

    /** Les débuts de fenêtre proposés en raccourci. */
    internal enum class Raccourci { MAINTENANT, CE_SOIR, DEMAIN }

    /** Marge d'EPG lue de part et d'autre de la fenêtre. */
    private const val MARGE_LECTURE_MS = 6L * 60L * 60_000L

    /** Marge minimale que la plage déjà lue doit garder autour de la fenêtre. */
    private const val MARGE_RELECTURE_MS = 60L * 60_000L

    /**
     * L'instant de référence : celui demandé (jamais avant [debut]), sinon maintenant s'il tombe dans la fenêtre,
     * sinon le début de la fenêtre.
     */
    fun reference(explicite: Long?, debut: Long, maintenant: Long): Long =
        if (explicite != null) maxOf(explicite, debut)
        else if (fractionTrait(maintenant, debut) != null) maintenant
        else debut

    /**
     * Borne [valeur] entre minuit [jourAvant] jours avant [reference] et la dernière fenêtre qui tient avant
     * minuit [jourApres] jours après.
     */
    fun borner(
        valeur: Long,
        reference: Long,
        jourAvant: Int,
        jourApres: Int,
        zone: TimeZone = TimeZone.getDefault(),
    ): Long {
        // Local midnight of the day holding instant, moved by jours calendar days; adding days
        // rather than 24 h keeps the result on a midnight across daylight-saving changes.
        fun minuit(fuseau: TimeZone, instant: Long, jours: Int): Long {
            val calendrier = Calendar.getInstance(fuseau)
            calendrier.timeInMillis = instant
            calendrier.set(Calendar.HOUR_OF_DAY, 0)
            calendrier.set(Calendar.MINUTE, 0)
            calendrier.set(Calendar.SECOND, 0)
            calendrier.set(Calendar.MILLISECOND, 0)
            calendrier.add(Calendar.DAY_OF_YEAR, jours)
            return calendrier.timeInMillis
        }
        val debut = minuit(zone, reference, -jourAvant)
        // The last window ends exactly at the closing midnight, so with reference Tuesday 14:00,
        // jourAvant 1 and jourApres 2 the bounds are Monday 00:00 and Thursday 21:30;
        // coerceAtLeast keeps fin ≥ debut, which coerceIn requires.
        val fin = (minuit(zone, reference, jourApres + 1) - FENETRE_MS).coerceAtLeast(debut)
        return valeur.coerceIn(debut, fin)
    }

    /** Le début de fenêtre qu'ouvre un raccourci, vu depuis [instant]. */
    fun debutRaccourci(
        raccourci: Raccourci,
        instant: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): Long = when (raccourci) {
        // For example, 14:47 gives 14:30.
        Raccourci.MAINTENANT -> demiHeure(instant, zone)
        Raccourci.CE_SOIR -> {
            val calendrier = Calendar.getInstance(zone)
            calendrier.timeInMillis = instant
            // Always 21:00 on the same calendar day, even when instant is already later, as at
            // 23:10.
            calendrier.set(Calendar.HOUR_OF_DAY, HEURE_SOIR)
            calendrier.set(Calendar.MINUTE, 0)
            calendrier.set(Calendar.SECOND, 0)
            calendrier.set(Calendar.MILLISECOND, 0)
            calendrier.timeInMillis
        }
        Raccourci.DEMAIN -> {
            val calendrier = Calendar.getInstance(zone)
            calendrier.timeInMillis = instant
            // Same clock time the next day, then rounded, so Tuesday 14:47 gives Wednesday 14:30.
            calendrier.add(Calendar.DAY_OF_YEAR, 1)
            demiHeure(calendrier.timeInMillis, zone)
        }
    }

    /** Arrondit [instant] à la demi-heure inférieure, dans le fuseau [zone]. */
    fun demiHeure(instant: Long, zone: TimeZone = TimeZone.getDefault()): Long {
        // The zone offset is added before flooring and removed after, so boundaries fall on local
        // half-hours even in zones offset by a quarter hour; floorDiv also rounds instants before
        // the epoch downward.
        val decalage = zone.getOffset(instant).toLong()
        return Math.floorDiv(instant + decalage, PAS_MS) * PAS_MS - decalage
    }

    /**
     * fin is exclusive: a programme ending exactly now is PASSE, one starting exactly now is
     * EN_COURS.
     */
    fun etat(debut: Long, fin: Long, maintenant: Long): Etat = when {
        fin <= maintenant -> Etat.PASSE
        debut <= maintenant -> Etat.EN_COURS
        else -> Etat.A_VENIR
    }

    /**
     * The revoir flag matters only for past programmes, and rappel only for upcoming ones.
     */
    fun actionOk(etat: Etat, revoir: Boolean, rappel: Boolean): ActionOk = when (etat) {
        Etat.EN_COURS -> ActionOk.REGARDER
        Etat.A_VENIR -> if (rappel) ActionOk.ANNULER_RAPPEL else ActionOk.ME_PREVENIR
        Etat.PASSE -> if (revoir) ActionOk.REVOIR else ActionOk.AUCUNE
    }

    /**
     * Keeps instant unchanged, even unaligned, when the slot already overlaps; otherwise moves
     * just enough to show it.
     */
    fun fenetrePour(
        creneau: Creneau,
        instant: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): Long = when {
        // Le créneau chevauche déjà la fenêtre : elle ne bouge pas.
        creneau.fin > instant && creneau.debut < instant + FENETRE_MS -> instant
        // Slot after the window opens a window at its own half-hour; a slot before it is put in
        // the last column: window 20:00, slot 18:00–19:10 gives floor(19:09:59.999) = 19:00 minus
        // 2 h = 17:00.
        creneau.debut >= instant + FENETRE_MS -> demiHeure(creneau.debut, zone)
        else -> demiHeure(creneau.fin - 1, zone) - (FENETRE_MS - PAS_MS)
    }

    /** Position du trait de l'heure dans la fenêtre (de 0 à 1), ou null hors de la fenêtre. */
    fun fractionTrait(instant: Long, debut: Long): Float? =
        if (instant in debut until debut + FENETRE_MS) (instant - debut) / FENETRE_MS.toFloat() else null

    /** Les heures marquées sur la réglette, une par demi-heure. */
    fun graduations(debut: Long): List<Long> =
        (0 until 5).map { debut + it * PAS_MS }

    /**
     * Le créneau à sélectionner sur une chaîne : celui en cours s'il est visible, sinon le premier qui commence
     * dans la fenêtre, sinon le premier qui la chevauche ; -1 s'il n'y en a aucun.
     */
    fun indexPourChaine(creneaux: List<Creneau>, maintenant: Long, debut: Long): Int {
        val fin = debut + FENETRE_MS
        // Each step keeps list order. The current programme counts only if it overlaps the window;
        // otherwise the first programme starting inside the window, not before now, wins. With now
        // before a window of 14:30–17:00, a programme 14:00–15:00 is skipped for one at 15:00; the
        // last step catches a window lying wholly in the past.
        return creneaux.indexOfFirst { maintenant >= it.debut && maintenant < it.fin }
            .takeIf { it >= 0 && creneaux[it].fin > debut && creneaux[it].debut < fin }
            ?: creneaux.indexOfFirst { it.debut >= maxOf(maintenant, debut) && it.debut < fin }
                .takeIf { it >= 0 }
            ?: creneaux.indexOfFirst { it.fin > debut && it.debut < fin }
    }

    /** Les minutes restantes, arrondies au-dessus, au moins 1. */
    fun minutesRestantes(echeance: Long, maintenant: Long): Int = maxOf(
        ((echeance - maintenant + MINUTE_MS - 1) / MINUTE_MS).toInt(),
        1,
    )

    /** La part visible d'une émission : début et largeur, en fractions de la fenêtre ; null si elle n'y est pas. */
    fun morceau(debut: Long, fin: Long, fenetreDebut: Long): Pair<Float, Float>? {
        // Clips to the window: a 19:00–20:30 programme with a window from 20:00 yields (0, 0.2),
        // as 30 of 150 minutes show.
        val debutPartie = maxOf(debut, fenetreDebut)
        val finPartie = minOf(fin, fenetreDebut + FENETRE_MS)
        if (finPartie <= debutPartie) return null
        return Pair(
            (debutPartie - fenetreDebut) / FENETRE_MS.toFloat(),
            (finPartie - debutPartie) / FENETRE_MS.toFloat(),
        )
    }

    /** La plage d'EPG à lire autour de la fenêtre qui commence à [instant]. */
    fun plageALire(instant: Long): LongRange =
        (instant - MARGE_LECTURE_MS) until (instant + FENETRE_MS + MARGE_LECTURE_MS)

    /** Vrai si la plage déjà lue couvre encore la fenêtre avec sa marge. */
    fun plageSuffit(plage: LongRange?, instant: Long): Boolean =
        plage != null &&
            instant - MARGE_RELECTURE_MS >= plage.first &&
            instant + FENETRE_MS + MARGE_RELECTURE_MS <= plage.last + 1

    /** La première ligne affichée, décalée juste assez pour que [ligne] reste visible. */
    fun premiereLigne(ligne: Int, premiere: Int, visibles: Int, total: Int): Int {
        // Scrolls only as far as needed: visibles 6, premiere 0, ligne 7 gives 2; the clamp makes
        // it 0 when total ≤ visibles.
        val debut = when {
            ligne < premiere -> ligne
            ligne >= premiere + visibles -> ligne - visibles + 1
            else -> premiere
        }
        return debut.coerceIn(0, (total - visibles).coerceAtLeast(0))
    }

    /** Le raccourci dont le début est celui de la fenêtre, s'il y en a un. */
    fun raccourciActif(
        debut: Long,
        maintenant: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): Raccourci? = Raccourci.values().firstOrNull {
        // Exact equality is compared in enum order, so at 21:10 both MAINTENANT and CE_SOIR give
        // 21:00 and MAINTENANT is returned.
        debutRaccourci(it, maintenant, zone) == debut
    }

    /** L'index décalé de [decalage], ou -1 s'il sort de la liste. */
    fun voisin(creneaux: List<Creneau>, index: Int, decalage: Int): Int {
        // A negative index means nothing is selected, so it stays -1 whatever the offset.
        val cible = index + decalage
        return if (index < 0 || cible < 0 || cible >= creneaux.size) -1 else cible
    }
}
