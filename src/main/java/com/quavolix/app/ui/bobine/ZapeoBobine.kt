/*
 * Draws a textless animated scene of the mascot cranking a film reel, in a 200 × 130 logical space
 * that is scaled and centered in the view. The animator does nothing but invalidate each frame.
 * onDraw computes the uptime since demarrer and derives every motion from it: reel angle, film
 * scroll, body sway, legs, antennas, mouth and blink. The private helpers share one fill Paint,
 * one stroke Paint, one RectF and one Path, so each helper sets color and stroke width before it
 * draws. demarrer starts the animation, while arreter and detaching from the window stop it.
 */
package com.quavolix.app.ui.bobine

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.animation.LinearInterpolator
import com.quavolix.app.ui.marvin.CouleursLogo
import com.quavolix.app.ui.scene.PoseMascotte
import com.quavolix.app.ui.startup.RegleSceneArmoires
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Mascotte qui tourne la manivelle d'une bobine de pellicule. ZÉRO texte. Scène logique de
 * 200×130, mise à l'échelle `min(largeur/200, hauteur/130)` et centrée dans la vue.
 *
 * Animation : `ValueAnimator` infini qui ne sert qu'à redessiner ; le temps de la scène est
 * l'uptime (`SystemClock.uptimeMillis`) écoulé depuis `demarrer`.
 */
class ZapeoBobine(contexte: Context) : View(contexte) {

  /**
   * Shared by every helper and mutated per shape, never assumed to hold a previous color.
   */
  private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
  private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
  }
  /**
   * Reused across frames so onDraw allocates no rectangles or paths.
   */
  private val rectangle = RectF()
  private val chemin = Path()

  /**
   * Stays 0 until demarrer, so any draw before then uses the full uptime as t.
   */
  private var debut = 0L
  private val animateur = ValueAnimator.ofFloat(0f, 1f).apply {
    // The animated value is never read, so the duration has no effect on motion speed; motion
    // follows uptime alone.
    duration = 1000; repeatCount = ValueAnimator.INFINITE
    interpolator = LinearInterpolator()
    addUpdateListener { invalidate() }
  }

  fun demarrer() {
    // The isStarted guard stops a repeated call from resetting debut and making the scene jump
    // back to its first pose.
    if (!animateur.isStarted) { debut = SystemClock.uptimeMillis(); animateur.start() }
  }

  fun arreter() {
    animateur.cancel()
    // Triggers one more frame showing the pose at the current uptime; no further frames follow.
    invalidate()
  }

  override fun onDetachedFromWindow() { animateur.cancel(); super.onDetachedFromWindow() }

  override fun onDraw(canvas: Canvas) {
    if (width <= 0 || height <= 0) return
    // Example: a 400 × 130 view gives k = min(2, 1) = 1, so the 200-wide scene is centered with
    // 100 px on each side.
    val k = min(width / LARGEUR, height / HAUTEUR)
    val t = SystemClock.uptimeMillis() - debut
    canvas.save()
    // Scène logique centrée et mise à l'échelle.
    canvas.translate((width - LARGEUR * k) / 2f, (height - HAUTEUR * k) / 2f)
    canvas.scale(k, k)

    // Evaluates as (t % 3000) * 360 / 3000. For example, t = 4500 gives 1500 * 360 / 3000 = 180°.
    val angle = t % TOUR_MS * 360f / TOUR_MS

    // Pellicule sous la bobine.
    pellicule(canvas, t)
    // Bobine tournante : un tour par TOUR_MS.
    bobine(canvas, angle)
    // Drawing order is stacking order: film, reel, legs, the swaying body group, and finally the
    // crank and arm on top.
    jambes(canvas, t)

    // Le corps se balance autour des pieds.
    canvas.save()
    // Pivots at (60, 125), the feet; the wave is scaled by 4 and shifted by -2 degrees.
    canvas.rotate(RegleSceneArmoires.onde(t, 1500) * 4f - 2f, 60f, 125f)
    antennes(canvas, t)
    bras(canvas, floatArrayOf(16f, 70f, 2f, 80f, 14f, 90f))
    corps(canvas)
    yeux(canvas, t)
    bouche(canvas, t)
    joues(canvas)
    canvas.restore()

    // Manivelle de la bobine et bras qui la tient.
    val rd = Math.toRadians(angle.toDouble())
    // The handle runs on a circle of radius 27 around the reel center. Angle 0 puts it at (179,
    // 66), and 90° puts it at (152, 93) because y points down.
    val mx = 152f + 27f * cos(rd).toFloat(); val my = 66f + 27f * sin(rd).toFloat()
    trait.strokeWidth = 5f; trait.color = CouleursLogo.GRIS_CLAIR
    canvas.drawLine(152f, 66f, mx, my, trait)
    // From the shoulder at (104, 70), the elbow sits at the midpoint to the handle, dropped 6
    // units.
    bras(canvas, floatArrayOf(104f, 70f, (mx + 104f) / 2f, (my + 70f) / 2f + 6f, mx, my))
    plein.color = CouleursLogo.JAUNE; canvas.drawCircle(mx, my, 5.5f, plein)

    // Matches the save before the scaling, leaving the canvas as the caller gave it.
    canvas.restore()
  }

  private fun bobine(canvas: Canvas, angle: Float) {
    val cx = 152f; val cy = 66f
    plein.color = FLASQUE; canvas.drawCircle(cx, cy, RAYON, plein)
    trait.strokeWidth = 2.5f; trait.color = CouleursLogo.GRIS_CLAIR
    canvas.drawCircle(cx, cy, RAYON, trait)
    plein.color = PELLICULE; canvas.drawCircle(cx, cy, RAYON * 0.8f, plein)
    // Spires de pellicule enroulée.
    trait.strokeWidth = 0.8f; trait.color = TOUR_PELLICULE
    for (i in 1..4) {
      // Spiral radii of 0.44, 0.56, 0.68 and 0.80 × RAYON; the last one meets the film disk edge.
      canvas.drawCircle(cx, cy, (i * 0.12f + 0.32f) * RAYON, trait)
    }
    trait.strokeWidth = 1.6f; trait.color = CouleursLogo.GRIS_CLAIR
    rectangle.set(cx - RAYON * 0.8f, cy - RAYON * 0.8f, cx + RAYON * 0.8f, cy + RAYON * 0.8f)
    // Drawn before the rotation, so this highlight arc stays still while the reel turns.
    canvas.drawArc(rectangle, 200f, 70f, false, trait)
    // Trous et rayons tournent avec la bobine.
    canvas.save(); canvas.rotate(angle, cx, cy)
    plein.color = TROU
    for (i in 0..7) {
      val ar = Math.toRadians(i * 45.0)
      // Eight holes, one every 45°, at 0.9 × RAYON = 35.1 from the center.
      canvas.drawCircle(cx + (RAYON * 0.9f) * cos(ar).toFloat(), cy + (RAYON * 0.9f) * sin(ar).toFloat(), 2.2f, plein)
    }
    trait.strokeWidth = 2.5f; trait.color = CouleursLogo.JAUNE
    for (i in 0..2) {
      val ar = Math.toRadians(i * 120.0)
      // Three spokes at 120° intervals, each 0.3 × RAYON = 11.7 long; the hub is drawn after
      // restore so it does not rotate.
      canvas.drawLine(cx, cy, cx + (RAYON * 0.3f) * cos(ar).toFloat(),
        cy + (RAYON * 0.3f) * sin(ar).toFloat(), trait)
    }
    canvas.restore()
    plein.color = CouleursLogo.JAUNE; canvas.drawCircle(cx, cy, 5f, plein)
  }

  // Bande de pellicule qui défile en continu selon l'uptime.
  private fun pellicule(canvas: Canvas, t: Long) {
    val y0 = 104f; val y1 = 118f; val x0 = 152f; val x1 = 200f
    rectangle.set(x0, y0, x1, y1); plein.color = PELLICULE; canvas.drawRect(rectangle, plein)
    canvas.save(); canvas.clipRect(x0, y0, x1, y1)
    val pasImage = PAS_IMAGE
    // The offset (t × factor) % PAS_IMAGE lies in [0, 11), so renvers lies in (200, 211]. As t
    // grows the frames slide left, and each wrap is seamless because it equals exactly one frame
    // step.
    val renvers = x1 + pasImage - t * 0.081681415f % pasImage
    plein.color = IMAGE
    var xt = renvers
    // Steps leftward until a whole step past x0, so the clipped strip is always fully covered.
    while (xt > x0 - pasImage) {
      // An inset of 1.5 on each side leaves a 3-unit gap between frames.
      rectangle.set(xt - pasImage + 1.5f, 108.2f, xt - 1.5f, 113.8f)
      canvas.drawRoundRect(rectangle, 1f, 1f, plein)
      xt -= pasImage
    }
    // Perforations aux bords haut et bas, deux par image.
    plein.color = CouleursLogo.GRIS_CLAIR
    var xd = renvers
    while (xd > x0 - pasImage) {
      for (i in 0..1) {
        // The two holes sit half a frame apart, starting 2.5 units inside the frame's left edge.
        val xp = i * pasImage / 2f + (xd - pasImage + 2.5f)
        rectangle.set(xp, y0 + 1f, xp + 2.4f, y0 + 3.2f); canvas.drawRect(rectangle, plein)
        rectangle.set(xp, y1 - 3.2f, xp + 2.4f, y1 - 1f); canvas.drawRect(rectangle, plein)
      }
      xd -= pasImage
    }
    canvas.restore()
  }

  // Bouche : ouverture qui suit l'onde de 900 ms.
  private fun bouche(canvas: Canvas, t: Long) {
    // The vertical scale is wave × 0.5 + 0.55, applied about (60, 71), the oval's center.
    val ecl = RegleSceneArmoires.onde(t, 900) * 0.5f + 0.55f
    canvas.save()
    canvas.scale(1f, ecl, 60f, 71f)
    rectangle.set(54f, 66.5f, 66f, 75.5f)
    plein.color = ROSE
    canvas.drawOval(rectangle, plein)
    canvas.restore()
  }

  /**
   * pts holds x,y pairs: the first pair starts the path, and a trailing odd value is ignored.
   */
  private fun bras(canvas: Canvas, pts: FloatArray) {
    chemin.reset(); chemin.moveTo(pts[0], pts[1])
    var i = 2
    while (i + 1 < pts.size) { chemin.lineTo(pts[i], pts[i + 1]); i += 2 }
    trait.strokeWidth = 6f; trait.color = BLANC
    canvas.drawPath(chemin, trait)
  }

  private fun corps(canvas: Canvas) {
    rectangle.set(14f, 28f, 106f, 98f); plein.color = BLANC
    canvas.drawRoundRect(rectangle, 18f, 18f, plein)
    rectangle.set(24f, 38f, 96f, 84f); plein.color = NUIT
    canvas.drawRoundRect(rectangle, 11f, 11f, plein)
  }

  // Jambes à onde déphasée d'une demi-période.
  private fun jambes(canvas: Canvas, t: Long) {
    for (i in 0..1) {
      val x = if (i == 0) 38f else 73f
      val cx = if (i == 0) 40f else 80f
      canvas.save()
      // A 375 ms phase is half the 750 ms period, so the legs alternate; a negative y lifts the
      // leg.
      canvas.translate(0f, RegleSceneArmoires.onde(t, 750, if (i == 0) 0L else 375L) * -3f)
      rectangle.set(x, 96f, x + 9f, 118f); plein.color = GRIS
      canvas.drawRoundRect(rectangle, 4.5f, 4.5f, plein)
      rectangle.set(cx - 9f, 115f, cx + 9f, 125f)
      plein.color = if (i == 0) ROSE else BLEU
      canvas.drawOval(rectangle, plein)
      canvas.restore()
    }
  }

  private fun antennes(canvas: Canvas, t: Long) {
    canvas.save()
    // Rotates about (60, 30) by -6 plus 12 × wave, using the same pivot and points that
    // RegleAttente.computeCadreMascotte sweeps from -6° to 6°.
    canvas.rotate(-6f + RegleSceneArmoires.onde(t, 750) * 12f, 60f, 30f)
    trait.strokeWidth = 4f; trait.color = GRIS
    canvas.drawLine(48f, 30f, 36f, 8f, trait)
    canvas.drawLine(72f, 30f, 84f, 8f, trait)
    plein.color = ROSE; canvas.drawCircle(36f, 8f, 5f, plein)
    plein.color = BLEU; canvas.drawCircle(84f, 8f, 5f, plein)
    canvas.restore()
  }

  private fun joues(canvas: Canvas) {
    // Alpha is set after the color because setColor would overwrite it; it is restored to opaque
    // afterwards.
    plein.color = ROSE; plein.alpha = 178
    canvas.drawCircle(38f, 67f, 3.5f, plein)
    canvas.drawCircle(82f, 67f, 3.5f, plein)
    plein.alpha = 255
  }

  // Yeux : clignement partagé `PoseMascotte.clignement`.
  private fun yeux(canvas: Canvas, t: Long) {
    canvas.save()
    // Squashes both eyes vertically about the eye line, y = 55.
    canvas.scale(1f, PoseMascotte.clignement(t), 60f, 55f)
    plein.color = BLANC
    canvas.drawCircle(48f, 55f, 6f, plein)
    canvas.drawCircle(72f, 55f, 6f, plein)
    plein.color = NUIT
    // Pupils sit 2 units right and 1 unit up from each eye center.
    canvas.drawCircle(50f, 54f, 3f, plein)
    canvas.drawCircle(74f, 54f, 3f, plein)
    canvas.restore()
  }

  private companion object {
    const val BOBINE_X = 152f
    const val BOBINE_Y = 66f
    const val RAYON = 39f
    const val PAS_IMAGE = 11f
    /**
     * One full reel turn, and one crank turn, every 3 seconds.
     */
    const val TOUR_MS = 3000L
    const val MANIVELLE = 27f
    // Couleurs fixes de la scène.
    const val GRIS = 0xFFE2E8F0.toInt()
    const val FLASQUE = 0xFF5B6478.toInt()
    const val IMAGE = 0xFFB9A77E.toInt()
    const val PELLICULE = 0xFF2A2118.toInt()
    const val TROU = 0xFF1F2430.toInt()
    const val ROSE = 0xFFF472B6.toInt()
    const val BLEU = 0xFF60A5FA.toInt()
    const val NUIT = 0xFF1E1B4B.toInt()
    const val BLANC = 0xFFF8FAFC.toInt()
    const val TOUR_PELLICULE = 0xFF4A3B2A.toInt()
    const val BANDE = 14f
    /**
     * Logical scene size used in onDraw for scaling and centering.
     */
    const val HAUTEUR = 130f
    const val LARGEUR = 200f
  }
}
