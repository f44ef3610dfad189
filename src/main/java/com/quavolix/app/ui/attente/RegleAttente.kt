/*
 * Turns raw progress samples and indices into what the waiting screen shows: a measured speed, the
 * seconds left, a lit fraction, a place in a 3 × 11 wall grid, a color and initials per hash, a
 * grouped number, and a fixed mascot frame. Callers are expected to trim the samples with garder
 * on each tick, feed the result to vitesse, and pass that speed to secondesRestantes. A speed
 * stays null until two samples with elapsed time exist. All functions are pure except
 * CADRE_MASCOTTE, which is computed lazily once.
 */
package com.quavolix.app.ui.attente

import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Cerveau PUR de l'écran d'attente : vitesse mesurée, temps restant, placement des éléments,
 * couleurs et initiales. Aucune dépendance Android : testable en JVM.
 *
 * Le temps restant n'est jamais estimé sans une vitesse **mesurée depuis les relevés reçus** :
 * progression avancée / temps écoulé sur la fenêtre glissante récente (bord à bord, deltas
 * négatifs bornés à 0). Vitesse inconnue → `null`.
 */
object RegleAttente {

    /** Grille du mur : 3 rangées × 11 places. */
    const val PLACES_PAR_RANGEE = 11
    const val RANGEES = 3
    /**
     * 33 places; placement past this count wraps back to the first row.
     */
    const val MAX_ELEMENTS = PLACES_PAR_RANGEE * RANGEES

    /** Fenêtre de mesure récente de la vitesse (ms). */
    const val FENETRE_VITESSE_MS = 2_000L
    /** Intervalle minimal entre deux nouveaux éléments (ms). */
    const val PAS_ELEMENT_MS = 333L
    const val FIN_MS = 1_000L

    /** Un échantillon : progression à un instant t. */
    data class Releve(val instantMs: Long, val fait: Int)

    // ── Vitesse ─────────────────────────────────────────────────────────────

    /** Éléments faits par seconde entre le premier et le dernier relevé. Deltas de progression
     * négatifs ramenés à 0. `null` si moins de deux relevés ou aucun temps écoulé. */
    fun vitesse(releves: List<Releve>): Double? {
        /**
         * Only the first and last samples count. For example, (0 ms, 10) and (2000 ms, 30) give an
         * advance of 20 over 2000 ms, which is 10.0 per second.
         */
        if (releves.size < 2) return null
        val debut = releves.first()
        val fin = releves.last()
        val ecoule = fin.instantMs - debut.instantMs
        if (ecoule <= 0) return null // pas de temps écoulé : jamais de taux inventé
        /**
         * A backward progress clamps to 0 and yields 0.0, which secondesRestantes treats like an
         * unknown speed.
         */
        val avance = (fin.fait - debut.fait).coerceAtLeast(0)
        return avance * 1000.0 / ecoule
    }

    /** Secondes restantes (restants / vitesse, arrondi au-dessus). Total ou vitesse inconnus →
     * `null`. */
    fun secondesRestantes(allume: Int, total: Int?, vitesse: Double?): Int? {
        // Example: allume 40, total 100 and vitesse 7.0 leave 60 remaining; 60 / 7 ≈ 8.57, which
        // rounds up to 9.
        if (total == null || total <= 0 || vitesse == null || vitesse <= 0.0) return null
        // A count above the total gives 0 seconds rather than a negative value.
        val restants = (total - allume).coerceAtLeast(0)
        return Math.ceil(restants / vitesse).toInt()
    }

    /** Garde les seuls relevés de la fenêtre glissante : si aucun relevé n'est exactement à
     * l'amorce, le relevé immédiatement précédent est préservé comme ancre. */
    fun garder(releves: List<Releve>, maintenantMs: Long): List<Releve> {
        val debut = maintenantMs - FENETRE_VITESSE_MS
        // Example: at 5000 the window starts at 3000. Samples at 2500, 2800, 3500 and 4900 keep
        // 3500 and 4900.
        val conserves = releves.filter { it.instantMs >= debut }
        if (conserves.firstOrNull()?.instantMs == debut) return conserves
        // In the example above the anchor is 2800, so the kept list spans the whole window. This
        // assumes samples are in ascending time order. With no older sample, only the in-window
        // samples remain.
        val ancre = releves.lastOrNull { it.instantMs < debut }
        return listOfNotNull(ancre) + conserves
    }

    /** Couleur stable dérivée du hash. */
    fun couleur(hash: String): Int {
        // Clearing the sign bit keeps the modulo non-negative. String.hashCode is deterministic,
        // so the same hash always maps to the same palette entry.
        val teinte = (hash.hashCode() and Int.MAX_VALUE) % PALETTE.size
        return PALETTE[teinte]
    }

    /** (rangée, place) d'un élément dans la grille du mur. */
    fun place(index: Int): Pair<Int, Int> = ((index / PLACES_PAR_RANGEE) % RANGEES) to (index % PLACES_PAR_RANGEE)

    /** Fraction allumée, bornée à [0, 1] ; `null` si le total est inconnu ou ≤ 0. */
    fun fraction(allume: Int, total: Int?): Float? =
        total?.takeIf { it > 0 }?.let { (allume.toFloat() / it).coerceIn(0f, 1f) }

    /** Vrai dès que `PAS_ELEMENT_MS` se sont écoulées depuis le dernier élément entré. */
    fun nouvelElement(dernierEntreeMs: Long, maintenantMs: Long): Boolean =
        maintenantMs - dernierEntreeMs >= PAS_ELEMENT_MS

    // Palette des couleurs dérivées du hash (12 couleurs).
    private val PALETTE = intArrayOf(0xFF2563EB.toInt(),
        0xFFC2410C.toInt(),
        0xFF475569.toInt(),
        0xFF15803D.toInt(),
        0xFF0E7490.toInt(),
        0xFF7E22CE.toInt(),
        0xFFBE185D.toInt(),
        0xFF0369A1.toInt(),
        0xFFA16207.toInt(),
        0xFFB91C1C.toInt(),
        0xFF0F766E.toInt(),
        0xFF6D28D9.toInt())

    /**
     * Mutable float box, so prendre can widen four bounds in place.
     */
    private class Borne(var v: Float = 0f)

    /** Cadre utile de la mascotte : [gauche, haut, droite, bas], calculé UNE fois. */
    val CADRE_MASCOTTE: FloatArray by lazy { computeCadreMascotte() }

    /** Boîte englobante du corps, du bras et des antennes sur toute leur plage de rotation,
     * plus une marge de rendu. → [gauche, haut, droite, bas] */
    private fun computeCadreMascotte(): FloatArray {
        // Starting bounds are left 14, top 0, right 106 and bottom 125. Sampled points can only
        // push them outward.
        val mi = Borne(14f); val ma = Borne(); val mx = Borne(106f); val my = Borne(125f)
        // Points tournés autour de (22, 72) de -14° à 16°, puis autour de (60, 30) de -6° à 6°.
        val rameau = arrayOf(22f to 72f, -14f to 138f, -30f to 134f, 2f to 134f, 6f to 150f, -36f to 150f)
        val anneau = arrayOf(36f to 8f, 84f to 8f, 48f to 30f, 72f to 30f)
        // One-degree steps across the swing range, checking every intermediate pose and not just
        // the extremes.
        for (t in -14..16) {
            for ((x, y) in rameau) { val p = tourner(x, y, 22f, 72f, t.toFloat()); prendre(mi, ma, mx, my, p.first, p.second, 3f) }
        }
        for (t in -6..6) {
            // Antenna points are shifted up by 3 and padded by 5, while arm points are padded by
            // 3.
            for ((x, y) in anneau) { val p = tourner(x, y, 60f, 30f, t.toFloat()); prendre(mi, ma, mx, my, p.first, p.second - 3f, 5f) }
        }
        // An extra 4-unit render margin is added on every side.
        return floatArrayOf(mi.v - 4f, ma.v - 4f, mx.v + 4f, my.v + 4f)
    }

    private fun prendre(mi: Borne, ma: Borne, mx: Borne, my: Borne, x: Float, y: Float, m: Float) {
        mi.v = kotlin.math.min(mi.v, x - m)
        ma.v = kotlin.math.min(ma.v, y - m)
        mx.v = kotlin.math.max(mx.v, x + m)
        my.v = kotlin.math.max(my.v, y + m)
    }

    /**
     * Standard 2D rotation of (x, y) about the pivot (px, py) by deg degrees.
     */
    private fun tourner(x: Float, y: Float, px: Float, py: Float, deg: Float): Pair<Float, Float> {
        val r = Math.toRadians(deg.toDouble())
        val c = (x - px).toDouble(); val s = (y - py).toDouble()
        return (px + c * cos(r) - s * sin(r)).toFloat() to (py + c * sin(r) + s * cos(r)).toFloat()
    }

    /** « 1 240 » — chiffres groupés par milliers, séparés par une espace ; négatif → 0. */
    fun nombre(n: Int): String = n.coerceAtLeast(0).toString().reversed().chunked(3).joinToString(" ").reversed()

    /** Initiales : un seul mot ⇒ ses 2 premiers caractères, le 1er en majuscule ; sinon la
     * 1re lettre des deux premiers mots, en majuscules (`Locale.ROOT`). Aucun mot exploitable
     * ⇒ « · ». */
    fun initiales(hash: String): String {
        // Consecutive separators leave empty pieces, and pieces starting with punctuation are
        // dropped. Example: "ma chaine.hd" gives "MC", while "video" alone gives "Vi".
        val morceaux = hash.split(' ', '-', '|', ':', '.')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.first().isLetterOrDigit() }
        if (morceaux.isEmpty()) return "\u00b7"
        // take(2) keeps a one-letter word as is, so "a" becomes "A".
        return if (morceaux.size == 1) morceaux[0].take(2).replaceFirstChar { it.uppercaseChar() }
        else (morceaux[0].take(1) + morceaux[1].take(1)).uppercase(Locale.ROOT)
    }
}
