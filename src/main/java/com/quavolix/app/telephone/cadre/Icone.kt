/*
 * Draws one of a fixed set of pictograms, chosen by Forme, in a single colour, as a Drawable of
 * any size. draw maps the bounds onto a centred square grid of 24 units and scales it uniformly.
 * Each shape is then built from polylines, arcs, circles and rounded rectangles in grid
 * coordinates, using the stroke paint crayon and, for solid parts, the fill paint pinceau.
 * setAlpha and setColorFilter change both paints together, so stroked and filled parts always
 * match.
 */
package com.quavolix.app.telephone.cadre

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Les icônes du téléphone, dessinées au trait sur une grille de 24 unités pour
 * rester nettes à toute taille.
 */
class Icone(
	private val forme: Forme,
	private val couleur: Int,
	private val trait: Float = 2f,
	private val plein: Boolean = false
) : Drawable() {

	enum class Forme {
		ACCUEIL, TV, FILMS, SERIES, REPLAY, PLUS,
		RECHERCHE, RETOUR, CHEVRON_DROITE, CHEVRON_BAS,
		COEUR, LECTURE, PAUSE, PRECEDENT, SUIVANT, GUIDE, CE_SOIR,
		HISTORIQUE, MESSAGES,
		REGLAGES, PERSONNE, COCHE, LISTE, PLEIN_ECRAN,
		FAVORIS, ABONNEMENT, LICENCE, APPARENCE, LANGUE, CATALOGUE, FAMILLE, FERMER
	}

	/**
	 * Round caps and joins keep short strokes and corners soft. The width is not set here because
	 * draw assigns it on every call.
	 */
	private val crayon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		color = couleur
		strokeCap = Paint.Cap.ROUND
		strokeJoin = Paint.Join.ROUND
	}
	private val pinceau = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.FILL
		color = couleur
	}

	/**
	 * The points are read as x,y pairs: the first pair starts the path, and each later pair adds a
	 * straight segment. A trailing odd value is ignored, and at least two values are required.
	 * Filling happens before stroking so the outline stays on top.
	 */
	private fun forme(c: Canvas, fermer: Boolean, remplir: Boolean, vararg points: Float) {
		val chemin = Path().apply {
			moveTo(points[0], points[1])
			var i = 2
			while (i + 1 < points.size) {
				lineTo(points[i], points[i + 1]); i += 2
			}
			if (fermer) close()
		}
		if (remplir) c.drawPath(chemin, pinceau)
		c.drawPath(chemin, crayon)
	}

	override fun draw(c: Canvas) {
		val zone = bounds
		// On dessine sur une grille de 24 en gardant les proportions.
		val s = min(zone.width(), zone.height()) / 24f
		// The save and restore pair around the translate and scale keeps them from leaking into
		// whatever is drawn on this canvas afterwards.
		c.save()
		c.translate(zone.left + (zone.width() - 24 * s) / 2f, zone.top + (zone.height() - 24 * s) / 2f)
		c.scale(s, s)
		// The width is in grid units, so it scales with the icon: trait 2 at s = 1.5 gives a 3 px
		// stroke.
		crayon.strokeWidth = trait
		when (forme) {
			Forme.ACCUEIL -> {
				forme(c, false, false, 3f, 11f, 12f, 3.5f, 21f, 11f)
				forme(c, false, false, 5.5f, 9.5f, 5.5f, 20f, 18.5f, 20f, 18.5f, 9.5f)
				forme(c, false, false, 10f, 20f, 10f, 14f, 14f, 14f, 14f, 20f)
			}
			Forme.TV -> {
				forme(c, false, false, 8f, 3f, 12f, 7f, 16f, 3f)
				c.drawRoundRect(RectF(3f, 7f, 21f, 20f), 2.5f, 2.5f, crayon)
				forme(c, true, true, 10.5f, 11f, 10.5f, 16f, 14.5f, 13.5f)
			}
			Forme.FILMS -> {
				c.drawRoundRect(RectF(3f, 10f, 21f, 20f), 2f, 2f, crayon)
				forme(c, false, false, 3f, 10f, 4f, 5.5f, 20f, 3f, 21f, 7.5f)
				forme(c, false, false, 8.5f, 4.6f, 10.7f, 8.8f)
				forme(c, false, false, 14f, 3.8f, 16.2f, 8f)
			}
			Forme.SERIES -> {
				c.drawRoundRect(RectF(7f, 8f, 21f, 19f), 2f, 2f, crayon)
				forme(c, false, false, 4f, 15f, 4f, 6.5f)
				// The oval has centre (6.5, 6.5) and radius 2.5, so sweeping from 180° to 270°
				// runs from (4, 6.5) to (6.5, 4). That joins the vertical line above it to the
				// horizontal line below.
				c.drawArc(RectF(4f, 4f, 9f, 9f), 180f, 90f, false, crayon)
				forme(c, false, false, 6.5f, 4f, 17f, 4f)
				forme(c, true, true, 12.5f, 11.5f, 12.5f, 15.5f, 15.7f, 13.5f)
			}
			Forme.REPLAY -> {
				// A 300° sweep starting at 200° leaves a 60° gap in the circle. The polyline after
				// it draws the hook at that gap.
				c.drawArc(RectF(3.5f, 3.5f, 20.5f, 20.5f), 200f, 300f, false, crayon)
				forme(c, false, false, 3.5f, 4f, 3.5f, 9f, 8.5f, 9f)
				forme(c, true, true, 10.5f, 9f, 10.5f, 15f, 15.3f, 12f)
			}
			Forme.PLUS -> {
				c.drawCircle(6f, 12f, 1.6f, pinceau)
				c.drawCircle(12f, 12f, 1.6f, pinceau)
				c.drawCircle(18f, 12f, 1.6f, pinceau)
			}
			Forme.RECHERCHE -> {
				c.drawCircle(11f, 11f, 7f, crayon)
				forme(c, false, false, 20f, 20f, 16f, 16f)
			}
			Forme.RETOUR -> forme(c, false, false, 15f, 5f, 8f, 12f, 15f, 19f)
			Forme.CHEVRON_DROITE -> forme(c, false, false, 9f, 5f, 16f, 12f, 9f, 19f)
			Forme.CHEVRON_BAS -> forme(c, false, false, 6f, 9f, 12f, 15f, 18f, 9f)
			// Both forms share one outline made of cubic curves that is symmetric about x = 12.
			Forme.COEUR, Forme.FAVORIS -> {
				// Rempli seulement quand l'icône est pleine.
				val cœur = Path().apply {
					moveTo(12f, 20f)
					cubicTo(5f, 15f, 3f, 12f, 3f, 8.5f)
					cubicTo(3f, 6f, 5f, 4f, 7.5f, 4f)
					cubicTo(9.5f, 4f, 11f, 5f, 12f, 6.5f)
					cubicTo(13f, 5f, 14.5f, 4f, 16.5f, 4f)
					cubicTo(19f, 4f, 21f, 6f, 21f, 8.5f)
					cubicTo(21f, 12f, 19f, 15f, 12f, 20f)
					close()
				}
				if (plein) c.drawPath(cœur, pinceau)
				c.drawPath(cœur, crayon)
			}
			Forme.LECTURE -> forme(c, true, true, 7f, 4.5f, 7f, 19.5f, 19f, 12f)
			Forme.PAUSE -> {
				forme(c, true, true, 7f, 5f, 10f, 5f, 10f, 19f, 7f, 19f)
				forme(c, true, true, 14f, 5f, 17f, 5f, 17f, 19f, 14f, 19f)
			}
			Forme.PRECEDENT -> {
				forme(c, true, true, 18f, 5f, 18f, 19f, 8f, 12f)
				forme(c, false, false, 6f, 5f, 6f, 19f)
			}
			Forme.SUIVANT -> {
				forme(c, true, true, 6f, 5f, 6f, 19f, 16f, 12f)
				forme(c, false, false, 18f, 5f, 18f, 19f)
			}
			Forme.GUIDE -> {
				c.drawRoundRect(RectF(3f, 4f, 21f, 20f), 2.5f, 2.5f, crayon)
				forme(c, false, false, 3f, 9f, 21f, 9f)
				forme(c, false, false, 9f, 9f, 9f, 20f)
				forme(c, false, false, 12f, 13f, 18f, 13f)
				forme(c, false, false, 12f, 16.5f, 16f, 16.5f)
			}
			Forme.CE_SOIR -> {
				val lune = Path().apply {
					moveTo(20f, 14.5f)
					cubicTo(18f, 19f, 12f, 21f, 8f, 18f)
					cubicTo(4f, 15f, 4f, 8f, 9.5f, 4f)
					// The third curve returns to the start point, making a closed crescent. It is
					// only stroked, even when plein is set.
					cubicTo(8f, 9f, 11f, 15f, 20f, 14.5f)
					close()
				}
				c.drawPath(lune, crayon)
			}
			Forme.HISTORIQUE -> {
				c.drawCircle(12f, 12f, 8.5f, crayon)
				forme(c, false, false, 12f, 7f, 12f, 12f, 15.5f, 14f)
			}
			Forme.MESSAGES -> forme(c, true, false, 4f, 5f, 20f, 5f, 20f, 16f, 10f, 16f, 6f, 20f, 6f, 16f, 4f, 16f)
			Forme.REGLAGES -> {
				// Moyeu, huit dents courtes, puis la couronne.
				c.drawCircle(12f, 12f, 3f, crayon)
				// Eight spokes are placed every 45°, running from radius 6.5 out to 9. For
				// example, i = 2 gives 90° and a spoke from (12, 18.5) to (12, 21), so each tooth
				// starts on the rim drawn after the loop.
				repeat(8) { i ->
					val angle = Math.toRadians(i * 45.0)
					forme(
						c, false, false,
						(cos(angle) * 6.5 + 12.0).toFloat(), (sin(angle) * 6.5 + 12.0).toFloat(),
						(cos(angle) * 9.0 + 12.0).toFloat(), (sin(angle) * 9.0 + 12.0).toFloat()
					)
				}
				c.drawCircle(12f, 12f, 6.5f, crayon)
			}
			Forme.PERSONNE -> {
				c.drawCircle(12f, 8.5f, 4f, crayon)
				// The oval extends below the grid, but only its upper half is drawn, from 180°
				// through 270° to 360°. That half spans y 13.5 to 21.
				c.drawArc(RectF(4.5f, 13.5f, 19.5f, 28.5f), 180f, 180f, false, crayon)
			}
			Forme.COCHE -> forme(c, false, false, 5f, 12.5f, 10f, 17.5f, 19f, 7f)
			Forme.LISTE -> {
				forme(c, false, false, 9f, 6f, 20f, 6f)
				forme(c, false, false, 9f, 12f, 20f, 12f)
				forme(c, false, false, 9f, 18f, 20f, 18f)
				c.drawCircle(4.5f, 6f, 1.2f, pinceau)
				c.drawCircle(4.5f, 12f, 1.2f, pinceau)
				c.drawCircle(4.5f, 18f, 1.2f, pinceau)
			}
			Forme.PLEIN_ECRAN -> {
				forme(c, false, false, 4f, 9f, 4f, 4f, 9f, 4f)
				forme(c, false, false, 15f, 4f, 20f, 4f, 20f, 9f)
				forme(c, false, false, 20f, 15f, 20f, 20f, 15f, 20f)
				forme(c, false, false, 9f, 20f, 4f, 20f, 4f, 15f)
			}
			Forme.ABONNEMENT -> {
				c.drawRoundRect(RectF(3f, 6f, 21f, 18f), 2.5f, 2.5f, crayon)
				forme(c, false, false, 3f, 10f, 21f, 10f)
				forme(c, false, false, 6.5f, 14.5f, 10f, 14.5f)
			}
			Forme.LICENCE -> {
				forme(c, true, false, 12f, 3f, 19.5f, 6f, 19.5f, 12f, 12f, 21f, 4.5f, 12f, 4.5f, 6f)
				forme(c, false, false, 8.5f, 12f, 11f, 14.5f, 15.5f, 9.5f)
			}
			Forme.APPARENCE -> {
				c.drawCircle(12f, 12f, 8.5f, crayon)
				c.drawCircle(8.5f, 10f, 1.3f, pinceau)
				c.drawCircle(12f, 7.5f, 1.3f, pinceau)
				c.drawCircle(15.5f, 10f, 1.3f, pinceau)
			}
			Forme.LANGUE -> {
				c.drawCircle(12f, 12f, 8.5f, crayon)
				forme(c, false, false, 3.5f, 12f, 20.5f, 12f)
				// A full sweep of this narrow oval draws a vertical ellipse inside the circle.
				c.drawArc(RectF(8f, 3.5f, 16f, 20.5f), 0f, 360f, false, crayon)
			}
			Forme.CATALOGUE -> {
				c.drawRoundRect(RectF(4f, 4f, 10.5f, 10.5f), 1.5f, 1.5f, crayon)
				c.drawRoundRect(RectF(13.5f, 4f, 20f, 10.5f), 1.5f, 1.5f, crayon)
				c.drawRoundRect(RectF(4f, 13.5f, 10.5f, 20f), 1.5f, 1.5f, crayon)
				c.drawRoundRect(RectF(13.5f, 13.5f, 20f, 20f), 1.5f, 1.5f, crayon)
			}
			Forme.FAMILLE -> {
				c.drawCircle(8.5f, 8f, 3f, crayon)
				c.drawCircle(16f, 9f, 2.5f, crayon)
				// As with PERSONNE, only the upper halves are drawn. Their ends sit at the oval
				// centres' height, y 18.5.
				c.drawArc(RectF(3f, 13f, 14f, 24f), 180f, 180f, false, crayon)
				c.drawArc(RectF(12f, 14f, 21f, 23f), 180f, 180f, false, crayon)
			}
			Forme.FERMER -> {
				forme(c, false, false, 6f, 6f, 18f, 18f)
				forme(c, false, false, 18f, 6f, 6f, 18f)
			}
		}
		c.restore()
	}

	override fun setAlpha(alpha: Int) { crayon.alpha = alpha; pinceau.alpha = alpha }
	override fun setColorFilter(filter: ColorFilter?) { crayon.colorFilter = filter; pinceau.colorFilter = filter }
	/**
	 * The reported opacity is always TRANSLUCENT, whatever the colour or alpha.
	 */
	@Suppress("OVERRIDE_DEPRECATION")
	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
