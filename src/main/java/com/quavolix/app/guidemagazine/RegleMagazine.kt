/*
 * Holds the Magazine's rules over instants in milliseconds. From the state of a programme at a
 * given time it derives the label, the badge and the OK action. It also computes day ranges, the
 * programme a shortcut lands on, and index moves through programmes and channels. Programmes
 * arrive as parallel lists of starts and ends indexed together, and the searches return the first
 * matching index in list order. Calendar work uses the given time zone, which defaults to the
 * device's.
 */
package com.quavolix.app.guidemagazine

import com.quavolix.app.tonight.Genre
import com.quavolix.app.tonight.TvGenres
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Les règles du Magazine, sans une ligne d'Android : états, étiquettes,
 * jours et navigation, calculés à partir d'instants en millisecondes.
 */
object RegleMagazine {

    /** Une minute, en millisecondes. */
    const val MINUTE_MS = 60_000L

    /** L'heure de « ce soir ». */
    const val HEURE_SOIR = 21

    // ==== ce que veut dire une émission en ce moment ====================

    /**
     * L'émission en cours à [maintenant], sinon la prochaine, sinon la
     * première ; -1 si la liste est vide.
     */
    fun emissionEnArrivant(debuts: List<Long>, fins: List<Long>, maintenant: Long): Int {
        // An empty list gives -1, and fins is indexed alongside debuts, so it must be at least as
        // long. Example with starts 10, 20, 30 and ends 20, 30, 40: at 25 the result is 1
        // (running), at 5 it is 0 (next). At 50 nothing runs or follows, so it falls back to 0.
        if (debuts.isEmpty()) return -1
        // La première en cours.
        val enCours = debuts.indices.firstOrNull {
            etat(debuts[it], fins[it], maintenant) == Etat.EN_COURS
        }

        if (enCours != null) return enCours

        // Sinon la première à venir, à défaut la première de la liste.
        val prochain = debuts.indices.firstOrNull { debuts[it] > maintenant }

        return prochain ?: 0
    }

    /** Les raccourcis du Magazine. */
    enum class Raccourci { MAINTENANT, CE_SOIR, DEMAIN }

    /**
     * L'émission visée par un raccourci : « ce soir » vise 21 h, les
     * autres l'émission en arrivant.
     */
    fun emissionDuRaccourci(
        raccourci: Raccourci,
        debuts: List<Long>,
        fins: List<Long>,
        maintenant: Long,
        zone: TimeZone = TimeZone.getDefault()
    ): Int = when (raccourci) {
        Raccourci.MAINTENANT, Raccourci.DEMAIN -> emissionEnArrivant(debuts, fins, maintenant)
        // DEMAIN searches from maintenant, just like MAINTENANT. CE_SOIR searches from 21:00 of
        // maintenant's day, even when that hour has already passed.
        Raccourci.CE_SOIR -> emissionDuSoir(debuts, fins, heureDuSoir(maintenant, zone))
    }

    /**
     * L'émission en cours à [maintenant], sinon la prochaine, sinon la
     * dernière ; -1 si la liste est vide.
     */
    fun emissionDuSoir(debuts: List<Long>, fins: List<Long>, maintenant: Long): Int {
        if (debuts.isEmpty()) return -1
        val enCours = debuts.indices.firstOrNull {
            // When everything has ended, the fallback is the last index rather than the first.
            // Example: with starts 10, 20, ends 20, 30 and a reference of 35, the result is 1.
            debuts[it] <= maintenant && fins[it] > maintenant
        }

        if (enCours != null) return enCours

        // Sinon la suivante, à défaut la dernière.
        return debuts.indices.firstOrNull { debuts[it] >= maintenant } ?: (debuts.size - 1)
    }

    /** 21 h du même jour, dans [zone]. */
    fun heureDuSoir(instant: Long, zone: TimeZone = TimeZone.getDefault()): Long =
        Calendar.getInstance(zone).run {
            // Sets 21:00:00.000 on the calendar day of instant in zone, so an instant at 23:00
            // gives the earlier 21:00 of that same day.
            timeInMillis = instant
            set(Calendar.HOUR_OF_DAY, HEURE_SOIR); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            timeInMillis
        }

    /** Minuit du même jour, dans [zone]. */
    fun minuit(instant: Long, zone: TimeZone = TimeZone.getDefault()): Long =
        Calendar.getInstance(zone).run {
            timeInMillis = instant
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            timeInMillis
        }

    /** Le jour de [instant] : de minuit au minuit suivant, dans [zone]. */
    fun jour(instant: Long, zone: TimeZone = TimeZone.getDefault()): LongRange {
        val debut = minuit(instant, zone)
        val fin = Calendar.getInstance(zone).run {
            // Adding one calendar day rather than a fixed 86,400,000 ms makes the range 23 or 25
            // hours long on daylight-saving change days. Because until is used, the end is
            // exclusive.
            timeInMillis = debut; add(Calendar.DAY_OF_YEAR, 1); timeInMillis
        }

        return debut until fin
    }

    /** Le jour visé par un raccourci : aujourd'hui, ou demain pour [Raccourci.DEMAIN]. */
    fun jourDuRaccourci(
        raccourci: Raccourci,
        instant: Long,
        zone: TimeZone = TimeZone.getDefault()
    ): LongRange = when (raccourci) {
        Raccourci.MAINTENANT, Raccourci.CE_SOIR -> jour(instant, zone)
        Raccourci.DEMAIN -> {
            val demain = Calendar.getInstance(zone).run {
                timeInMillis = instant; add(Calendar.DAY_OF_YEAR, 1); timeInMillis
            }

            jour(demain, zone)
        }
    }

    /**
     * « Info | Magazine » : découpé sur « | », nettoyé, deux genres au
     * plus, joints par « · ».
     */
    fun libelleGenre(brut: String): String {
        // Example: " Info | | Magazine | Jeu" gives "Info · Magazine". Empty pieces are dropped
        // before the first two are taken, and an empty input gives an empty string.
        val genres = brut.split('|')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(2)

        return genres.joinToString(" · ")
    }

    enum class Etat { PASSE, EN_COURS, A_VENIR }

    /** L'état d'une émission à [maintenant]. */
    fun etat(debut: Long, fin: Long, maintenant: Long): Etat =
        when {
            // Bounds: a programme ending exactly at maintenant counts as past, and one starting
            // exactly at maintenant counts as running.
            fin <= maintenant -> Etat.PASSE        // fini tout sec
            debut <= maintenant -> Etat.EN_COURS   // la lumière est sur elle
            else -> Etat.A_VENIR                   // encore dans le noir
        }

    /** Ce que dit l'étiquette d'une émission. */
    enum class Etiquette { EN_DIRECT, A_REVOIR, TERMINE, CE_SOIR, DEMAIN, PLUS_TARD }

    /**
     * L'étiquette d'une émission : en direct, à revoir ou terminée ; à
     * venir, selon l'écart en jours avec [maintenant].
     */
    fun etiquette(
        debut: Long,
        fin: Long,
        revoirPossible: Boolean,
        maintenant: Long,
        zone: TimeZone = TimeZone.getDefault()
    ): Etiquette = when (etat(debut, fin, maintenant)) {
        Etat.EN_COURS -> Etiquette.EN_DIRECT
        Etat.PASSE -> if (revoirPossible) Etiquette.A_REVOIR else Etiquette.TERMINE
        // Any future programme on today's date gets CE_SOIR, even one starting in the morning. One
        // calendar day ahead gets DEMAIN.
        Etat.A_VENIR -> when (ecartJours(debut, maintenant, zone)) {
            0 -> Etiquette.CE_SOIR
            1 -> Etiquette.DEMAIN
            else -> Etiquette.PLUS_TARD
        }
    }

    /** Écart en jours, de minuit à minuit ; l'arrondi absorbe les changements d'heure. */
    fun ecartJours(debut: Long, maintenant: Long, zone: TimeZone = TimeZone.getDefault()): Int =
        Math.round((minuit(debut, zone) - minuit(maintenant, zone)) / 86_400_000.0).toInt()

    /** Arrondi à la hausse, jamais moins d'une minute. */
    fun minutesRestantes(finMs: Long, maintenantMs: Long): Int =
        ((finMs - maintenantMs + MINUTE_MS - 1) / MINUTE_MS).toInt().coerceAtLeast(1)

    /** Nombre d'actions : l'action OK si elle existe, plus le rappel. */
    fun nombreActions(ok: ActionOk, rappel: Boolean): Int =
        (if (ok != ActionOk.AUCUNE) 1 else 0) + (if (rappel) 1 else 0)

    /** La pastille d'une émission à [maintenant]. */
    fun pastille(debut: Long, fin: Long, revoirPossible: Boolean, maintenant: Long): Pastille =
        when (etat(debut, fin, maintenant)) {
            Etat.EN_COURS -> Pastille.MAINTENANT
            Etat.PASSE -> if (revoirPossible) Pastille.A_REVOIR else Pastille.AUCUNE
            Etat.A_VENIR -> Pastille.AUCUNE
        }

    /** Ce que fait OK selon l'état de l'émission. */
    fun actionOk(
        etat: Etat, revoirPossible: Boolean, rappel: Boolean
    ): ActionOk = when (etat) {
        Etat.EN_COURS -> ActionOk.REGARDER
        Etat.PASSE -> if (revoirPossible) ActionOk.REVOIR else ActionOk.AUCUNE
        // A future programme always has an OK action: setting a reminder, or cancelling it when
        // rappel is set.
        Etat.A_VENIR -> if (rappel) ActionOk.ANNULER_RAPPEL else ActionOk.ME_PREVENIR
    }

    /** Part écoulée de l'émission à [maintenant], entre 0 et 1. */
    fun avancement(debut: Long, fin: Long, maintenant: Long): Float {
        val duree = fin - debut
        // A duration below 1 ms is treated as 1 so the division never divides by zero. Example:
        // start 0, end 3,600,000 and now 900,000 give 0.25. Before the start the value clamps to
        // 0, and after the end it clamps to 1.
        return ((maintenant - debut).toFloat() / (if (duree < 1L) 1L else duree)).coerceIn(0f, 1f)
    }

    /** La chaîne à [decalage] de [index], en bouclant ; -1 sans chaîne. */
    fun chaineVoisine(index: Int, decalage: Int, nombre: Int): Int {
        if (nombre <= 0) return -1
        // Adding nombre before the second modulo keeps negative shifts in range. Example: index 0,
        // decalage -1 and nombre 5 give (-1 + 5) % 5 = 4.
        return ((index + decalage) % nombre + nombre) % nombre
    }

    /** Le dessin d'une émission selon ses genres. */
    fun dessin(libelle: String): Dessin {
        val genres = TvGenres.INSTANCE.classify(libelle)
        // The title is lowercased and é is replaced with e, so both accented and plain spellings
        // of telefilm match.
        val telefilm = libelle.lowercase(Locale.ROOT).replace("\u00e9", "e").contains("telefilm")

        // The order of these checks sets the priority when several genres match: INFO wins over
        // FILMS, and FILMS wins over SERIES. With none of the listed genres, the result is
        // MAGAZINE.
        if (genres.contains(Genre.INFO)) return Dessin.INFO
        if (genres.contains(Genre.FILMS) && telefilm) return Dessin.TELEFILM
        if (genres.contains(Genre.FILMS)) return Dessin.FILM
        if (genres.contains(Genre.SERIES)) return Dessin.SERIE
        if (genres.contains(Genre.SPORT)) return Dessin.SPORT
        if (genres.contains(Genre.DIVERTISSEMENT)) return Dessin.JEU
        if (genres.contains(Genre.DOCUMENTAIRES)) return Dessin.DOC
        return Dessin.MAGAZINE
    }

    /** Au-dessus de la première émission, la barre ; sinon l'émission précédente. */
    fun emissionPrecedente(index: Int): Haut {
        // An index of 0 or below points up to the bar, so callers must handle Haut.Barre apart
        // from a programme index.
        if (index <= 0) return Haut.Barre
        return Haut.Emission(index - 1)
    }

    /** L'émission suivante, bornée à la liste ; -1 si elle est vide. */
    fun emissionSuivante(index: Int, nombre: Int): Int {
        if (nombre <= 0) return -1
        // The last index stays on itself instead of wrapping, unlike chaineVoisine.
        return (index + 1).coerceIn(0, nombre - 1)
    }

    enum class ActionOk { REGARDER, REVOIR, ME_PREVENIR, ANNULER_RAPPEL, AUCUNE }

    enum class Pastille { MAINTENANT, A_REVOIR, AUCUNE }

    /** Le dessin d'une émission, d'après ses genres. */
    enum class Dessin { INFO, FILM, SERIE, SPORT, JEU, DOC, MAGAZINE, TELEFILM }

    // Ce qui se trouve au-dessus d'une émission : la barre, ou une autre émission.
    sealed class Haut {
        object Barre : Haut()

        class Emission(val index: Int) : Haut()
    }
}
