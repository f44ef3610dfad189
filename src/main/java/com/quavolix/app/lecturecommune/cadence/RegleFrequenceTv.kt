/*
 * Maps a track's frame rate onto a standard display refresh rate, picks the screen mode of the
 * same resolution that shows it, and decides whether a switch or an in-place restart is allowed.
 * frequenceVoulue and mode both use the relative-tolerance test proche, so a rate counts as
 * standard when it is within 0.05 % of it. The log-text builders all render rates through
 * formatHz. Every function is pure, and the object holds no state.
 */
package com.quavolix.app.lecturecommune.cadence

import com.quavolix.app.lofavod.CadenceEcran
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Choix de la fréquence d'affichage en page TV selon la cadence de la piste,
 * et textes de journal des changements de fréquence.
 */
object RegleFrequenceTv {

    /** Écart relatif toléré entre une fréquence et une fréquence standard. */
    const val ECART = 0.0005f

    /** Délai sans image après lequel une relance est décidée. */
    const val SANS_IMAGE_MS = 3000L

    /**
     * Fréquence d'écran voulue pour une piste de cadence [fpsSource] i/s,
     * ou null si la cadence n'est proche d'aucune cadence standard connue.
     */
    fun frequenceVoulue(fpsSource: Float): Float? =
        when {
            // 25 and 50 i/s both map to 50 Hz, so 25 i/s content is shown at twice its rate; with
            // ECART, the 25f window is 25 ± 0.0125.
            proche(fpsSource, 25f) || proche(fpsSource, 50f) -> 50f
            // The 29.970 and 30 windows do not overlap, since 0.03 / 30 = 0.001 is above ECART, so
            // 29.97 i/s never lands in the 60 Hz branch; 23.976 and 24 stay apart the same way.
            proche(fpsSource, 29.970f) || proche(fpsSource, 59.940f) -> 59.940f
            proche(fpsSource, 30f) || proche(fpsSource, 60f) -> 60f
            proche(fpsSource, 23.976f) -> 23.976f
            proche(fpsSource, 24f) -> 24f
            else -> null
        }

    /**
     * Mode de même résolution que [courant] affichant la fréquence voulue pour
     * [fpsSource] i/s, le plus proche de celle-ci, ou null si l'écran joue déjà
     * cette fréquence ou si aucun mode ne la porte.
     */
    fun mode(list: List<CadenceEcran.Mode>, courant: CadenceEcran.Mode, fpsSource: Float): CadenceEcran.Mode? {
        // An unknown source rate stops here, so no mode is ever proposed for it.
        val voulue = frequenceVoulue(fpsSource) ?: return null
        // Returns null when the screen already runs near the target, so no switch is made; for
        // example, a 59.94 Hz screen playing a 29.97 i/s track is left alone.
        if (proche(courant.hz, voulue)) return null
        // Only modes with the current width and height and a rate within tolerance qualify; among
        // them the smallest absolute gap wins, and an empty filter gives null.
        return list.filter { it.largeur == courant.largeur && it.hauteur == courant.hauteur && proche(it.hz, voulue) }
            .minByOrNull { abs(it.hz - voulue) }
    }

    /** Un changement n'est permis que si aucune des deux conditions n'est posée. */
    fun peutChanger(bloque: Boolean, bloqueAussi: Boolean = false): Boolean =
        !bloque && !bloqueAussi

    /**
     * Relance sur place : vrai si [changement] est faux et qu'au moins
     * [SANS_IMAGE_MS] ms se sont écoulées.
     */
    fun relancer(changement: Boolean, tempsEcouleMs: Long): Boolean =
        !changement && tempsEcouleMs >= SANS_IMAGE_MS

    /**
     * Ligne de session : écran de départ, changements faits, surface recréée
     * (avec leur nombre) et remise éventuelle en sortant.
     */
    fun texteSeance(
        fpsInitial: Float?,
        changements: List<Pair<Float, Moment>>,
        recreations: Int,
        retourVers: Float?,
    ): String {
        // Each change is listed by its rate in Hz, followed by the text of its Moment.
        val change =
            if (changements.isEmpty()) "fréquence non changée"
            else "changements : " + changements.joinToString(", ") {
                "${formatHz(it.first)} Hz ${it.second.texte}"
            }
        // A count of zero or below prints "non".
        val surface = if (recreations > 0) "oui ($recreations)" else "non"
        val sortie = if (retourVers != null) "retour à ${formatHz(retourVers)} Hz" else "rien à remettre"
        return "écran à l'entrée : ${formatHz(fpsInitial)} Hz · $change · surface recréée : $surface · en sortant : $sortie"
    }

    /** Fréquence arrondie à l'entier si elle en est proche, sinon à deux décimales ; "?" si absente. */
    private fun formatHz(hz: Float?): String =
        when {
            hz == null -> "?"
            // Rates within 0.01 of an integer print as that integer, so 50.0 gives 50, while
            // 23.976 (0.024 away) falls through to 23,98 with the French decimal comma.
            abs(hz - hz.roundToInt()) < 0.01f -> hz.roundToInt().toString()
            else -> "%.2f".format(Locale.FRANCE, hz)
        }

    /** Écart relatif ≤ [ECART] entre deux fréquences. */
    private fun proche(a: Float, b: Float): Boolean = b > 0f && abs(a - b) / b <= ECART

    /** Moment du changement de fréquence, avec son texte de journal. */
    enum class Moment(val texte: String) {
        AVANT_OUVERTURE("avant l'ouverture de la chaîne"),
        AVANT_IMAGE("avant la première image"),
        SANS_IMAGE_AFFICHEE("avant toute image (cadence connue après 10 s)"),
    }

    /** Texte d'un changement de fréquence de l'écran pour le journal. */
    fun texteChangement(
        hzAvant: Float, hzDemandes: Float, hzObtenus: Float?,
        delaiMs: Long, cadence: Float, cadenceConnue: Boolean, moment: Moment,
    ): String {
        // The wording tells whether the rate came from an earlier play of the channel or was read
        // from the stream.
        val origine = if (cadenceConnue) "connue (chaîne déjà jouée)" else "lue dans le flux"
        return "fréquence de l'écran : avant ${formatHz(hzAvant)} Hz · demandée ${formatHz(hzDemandes)} Hz · " +
            "obtenue ${formatHz(hzObtenus)} Hz · changement en $delaiMs ms · cadence ${formatHz(cadence)} i/s " +
            origine + " · " + moment.texte
    }

    /** Texte de la remise à la fréquence d'origine quand aucune image n'est venue après le changement. */
    fun texteRelance(hzDemandee: Float, hzAvant: Float, delaiMs: Long, trancheMs: Long): String =
        "aucune image $trancheMs ms après le changement de fréquence (${formatHz(hzAvant)} → ${formatHz(hzDemandee)} Hz, " +
            "changement en $delaiMs ms) : fréquence d'origine (${formatHz(hzAvant)} Hz) remise, " +
            "décodeur relancé sur place sans rouvrir la connexion, plus de changement jusqu'à la sortie de la page TV"
}
