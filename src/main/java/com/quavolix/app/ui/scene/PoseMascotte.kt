/*
 * Turns a mascot pose and an elapsed time in milliseconds into drawing geometry: points, radii,
 * angles and offsets. Pose-dependent shapes are extension functions on Pose. Time-driven curves
 * take ms, and most fold it into a fixed cycle with a modulo, so callers can pass an ever-growing
 * clock. The object holds no mutable state, so every call is a pure function of its arguments.
 * Several curves share the private sine helper onde.
 */
package com.quavolix.app.ui.scene

import com.quavolix.app.ui.scene.PoseMascotte.Pose.*
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Géométrie et courbes d'animation de la mascotte selon sa pose.
 */
object PoseMascotte {

    val CRAYON_POSE = Point(-14f, 126f)   // position au repos du crayon
    val EPAULE = Point(104f, 66f)      // épaule du bras droit
    val BAS_TELE = Point(60f, 98f)     // bas de la télé

    enum class Pose { REPOS, INDIQUE, CONTENT, LOUPE_LEVEE, LOUPE_A_L_OEIL, LOUPE_CONTENTE, LOUPE_BAISSEE, JOIE, INQUIET }

    // Couleurs (ARGB)
    const val CONTOUR_CLAIR = -3418655
    const val GRIS_QUESTION = -10193781
    const val LOUPE_CERCLE = -680437
    const val LOUPE_MANCHE = -4959479
    const val LOUPE_VERRE = -1075776770

    const val LIGNES_BLOC = 4
    /**
     * Only 800 ms of each 1000 ms line slot is spent drawing, which leaves a 200 ms pause with the
     * tip parked before the next line starts.
     */
    private const val DUREE_TRAIT_MS = 800L
    const val DUREE_LIGNE_MS = 1000L
    fun Pose.aLaLoupe() = this == LOUPE_LEVEE || this == LOUPE_A_L_OEIL || this == LOUPE_CONTENTE || this == LOUPE_BAISSEE
    /**
     * Only the four magnifier poses get a gaze offset, so callers must handle null for every other
     * pose.
     */
    fun Pose.regard(): Regard? = when (this) {
        LOUPE_LEVEE, LOUPE_CONTENTE -> Regard.DROIT
        LOUPE_A_L_OEIL -> Regard.DROIT
        LOUPE_BAISSEE -> Regard.GAUCHE_BAS
        else -> null   // les poses non-loupe gardent le regard neutre
    }
    data class Point(val x: Float, val y: Float)
    data class Loupe(val mancheDebut: Point, val mancheFin: Point, val centre: Point, val rayon: Float)
    data class OeilGrossi(val centre: Point, val rayonBlanc: Float, val pupille: Point, val rayonPupille: Float)
    data class Regard(val dx: Float, val dy: Float) {
        companion object {
            val DROIT = Regard(2.6f, 0f); val BLOC = Regard(-2.6f, 1.6f); val GAUCHE_BAS = Regard(-1.8f, 2.4f); val CARTE = Regard(2.8f, -0.2f)
        }
    }
    data class Ecriture(val lignes: List<Float>, val pointe: Point)
    data class Balayage(val decalage: Float, val inclinaison: Float)

    /** Onde lente commune : amplitude ±1, période en ms. */
    private fun onde(ms: Long, periode: Long): Float =
        sin(2 * Math.PI * (ms % periode) / periode).toFloat()

    // Position de la loupe selon la pose (null hors des poses à la loupe).
    fun Pose.loupe(): Loupe? = when (this) {
        LOUPE_LEVEE, LOUPE_CONTENTE -> Loupe(Point(130f, 44f), Point(137f, 33f), Point(145f, 20f), 15f)
        LOUPE_A_L_OEIL -> Loupe(Point(84f, 69f), Point(100f, 85f), Point(72f, 56f), 17f)
        LOUPE_BAISSEE -> Loupe(Point(116f, 88f), Point(122f, 98f), Point(128f, 110f), 13f)
        else -> null
    }

    fun Pose.bouche(): List<Point> = when (this) {
        JOIE, CONTENT, LOUPE_CONTENTE -> listOf(Point(48f, 68f), Point(60f, 84f), Point(72f, 68f))
        LOUPE_A_L_OEIL -> listOf(Point(42f, 73f), Point(48f, 76f), Point(54f, 73f))
        LOUPE_BAISSEE -> listOf(Point(50f, 74f), Point(55f, 70f), Point(60f, 74f), Point(65f, 78f), Point(70f, 74f))
        else -> listOf(Point(50f, 70f), Point(60f, 78f), Point(70f, 70f))
    }
    /**
     * With the magnifier at the eye, only the left cheek is returned.
     */
    fun Pose.joues(): List<Point> = if (this == LOUPE_A_L_OEIL)
        listOf(Point(38f, 68f)) else listOf(Point(38f, 68f), Point(82f, 68f))
    fun Pose.antennes(): Pair<Point, Point> =
        if (this == LOUPE_BAISSEE) Pair(Point(40f, 10f), Point(88f, 14f)) else Pair(Point(36f, 8f), Point(84f, 8f))
    /** Léger balancement du corps quand la loupe est baissée. */
    fun Pose.penche(ms: Long): Float = if (this == LOUPE_BAISSEE) 3f * onde(ms, 3000) else 0f
    /** Bras gauche quand la loupe est baissée. */
    fun Pose.brasGaucheLoupe(): List<Point>? =
        if (this == LOUPE_BAISSEE) listOf(Point(16f, 64f), Point(6f, 56f), Point(12f, 44f)) else null

    /** Balayage lent : décalage et inclinaison suivent la même onde. */
    fun balayage(ms: Long): Balayage {
        // The same wave drives both values, so they peak together; at ms = 650 the wave is 1,
        // giving offset 0.36 and tilt 5.
        val vague = onde(ms, 2600)   // -1..1
        return Balayage(decalage = 0.36f * vague, inclinaison = 5.0f * vague)
    }

    fun radians(degres: Float): Float = (degres * Math.PI / 180.0).toFloat()
    fun Pose.oeilGrossi(): OeilGrossi? = if (this == LOUPE_A_L_OEIL)
        OeilGrossi(Point(72f, 56f), 10f, Point(76f, 56f), 5f) else null
    /** Angle de l'antenne : va-et-vient adouci entre -6 et 6. */
    fun antenne(ms: Long): Float {
        val cycle = 2400f
        // For example, ms = 600 gives p = 0.5, w = 0.5, smoothstep 0.5 and angle 0, while ms =
        // 1200 gives w = 1 and angle 6. At 2400 the value wraps back to -6 without a jump.
        val p = (ms % 2400).toFloat() / (cycle / 2)   // 0..2
        val w = if (p <= 1f) p else 2f - p             // va-et-vient 0..1
        val doux = w * w * (3 - 2 * w)                 // smoothstep
        return -6f + 12f * doux
    }
    /** Même mouvement, deux fois plus vite. */
    fun antenneRapide(ms: Long): Float = antenne(ms * 2)
    /**
     * y swings between 10 and 18 over an 1800 ms period.
     */
    fun pointInterrogation(ms: Long): Point =
        Point(108f, 14f + 4f * onde(ms, 1800))   // rebond cyclique modéré
    /** Ouverture des yeux : clignement toutes les 4 s (1 ouvert, 0.1 fermé). */
    fun clignement(ms: Long): Float {
        // The blink fills the last 6 % of each 4000 ms cycle, from 3760 to 4000 ms.
        val p = (ms % 4000).toFloat() / 4000f
        return when {
            p < 0.94f -> 1f                                // garde les yeux ouverts
            // The eyes close linearly from 1 at p = 0.94 to 0.1 at 0.97, then the next branch
            // reopens them to 1 at p = 1.
            p < 0.97f -> 1f - (p - 0.94f) * 0.9f / 0.03f   // se ferme
            else -> (p - 0.97f) * 0.9f / 0.03f + 0.1f      // se rouvre
        }
    }
    /** Le crayon trace les lignes du bloc une à une ; renvoie l'avancement de chaque ligne et la pointe. */
    fun ecriture(ms: Long): Ecriture {
        val t = ms % (LIGNES_BLOC * DUREE_LIGNE_MS)
        val ligne = min(LIGNES_BLOC - 1, (t / DUREE_LIGNE_MS).toInt())
        val avance = min(1f, (t - ligne * DUREE_LIGNE_MS) / DUREE_TRAIT_MS.toFloat())
        val lignes = List(LIGNES_BLOC) { i -> if (i < ligne) 1f else if (i > ligne) 0f else avance }
        val xFin = if (ligne == LIGNES_BLOC - 1) -22f else -4f   // la dernière ligne est plus courte
        val yLigne = ligne * 11f + 82f
        val pointe = if (avance < 1f)
            // x runs linearly from -43 at avance 0 to xFin at 1; in the 2500 ms example, (-4 + 43)
            // × 0.625 - 43 = -18.625 at y = 104.
            Point((xFin + 43f) * avance + -43f, yLigne + (sin(ms / 45.0) * 1.3).toFloat())   // frétille
        else
            Point(-43f, yLigne + 11f)
        return Ecriture(lignes, pointe)
    }
    /**
     * Every x is offset by 92, and the when covers every Pose, so a new pose needs a branch here.
     * The wave g moves only the outer points, which keeps the shoulder fixed.
     */
    fun Pose.brasDroit(ms: Long): List<Point> = when (this) {
        REPOS, INQUIET -> listOf(Point(12f + 92f, 72f), Point(26f + 92f, 82f))
        INDIQUE -> { val g = (3 * sin(ms / 220.0)).toFloat(); listOf(Point(12f + 92f, 68f), Point(30f + 92f, 56f + g), Point(42f + 92f, 44f + g)) }
        CONTENT -> { val g = (6 * sin(ms / 160.0)).toFloat(); listOf(Point(12f + 92f, 66f), Point(26f + 92f, 54f + g), Point(38f + 92f, 44f + g)) }
        JOIE -> { val g = (6 * sin(ms / 160.0)).toFloat(); listOf(Point(12f + 92f, 66f), Point(24f + 92f, 48f + g), Point(28f + 92f, 30f + g)) }
        LOUPE_LEVEE, LOUPE_CONTENTE -> listOf(Point(12f + 92f, 68f), Point(30f + 92f, 56f), Point(38f + 92f, 44f))   // tient la loupe levée
        LOUPE_A_L_OEIL -> listOf(Point(12f + 92f, 74f), Point(14f + 92f, 82f), Point(8f + 92f, 86f))
        LOUPE_BAISSEE -> listOf(Point(12f + 92f, 74f), Point(24f + 92f, 88f))
    }
    /**
     * The hand sits 17 right of and 24 above the given point. The elbow is placed halfway in x and
     * 8 below the lower of 74 and the hand. For example, (-43, 104) gives hand (-26, 80) and elbow
     * (-4.5, 88).
     */
    fun brasGauche(point: Point): List<Point> {
        val cote = point.copy(x = point.x + 17f, y = point.y - 24f)   // main sur le crayon
        return listOf(Point(17f, 74f), Point((cote.x + 17f) / 2f, max(74f, cote.y) + 8f), cote)
    }
    /**
     * Nods ±8 with a 900 ms period, only in the happy magnifier pose.
     */
    fun Pose.agitation(ms: Long): Float = if (this == LOUPE_CONTENTE) 8f * onde(ms, 900) else 0f   // hochement de contentement
    /**
     * Ranges from 0 at the sine's minimum to -2.4 at its maximum. It uses raw ms with no modulo,
     * so its period is about 1885 ms.
     */
    fun rebond(ms: Long): Float = ((sin(ms / 300.0) + 1.0) * -1.2).toFloat()
}
