/*
 * Draws the startup loading scene on a fixed 1280x720 design canvas, with one cabinet per step, a
 * floor line under them and a whistling character. The scene is scaled and centred in the view.
 * montrer() replaces the step list, and onDraw() draws each cabinet at the x given by
 * RegleSceneArmoires.gauches(). A frame callback runs only between attach and detach and redraws
 * every frame, so the stripes, flying objects and notes are driven by the time elapsed since
 * `origine`. The Paint, RectF and Path fields are shared and reset before each use, so drawing
 * must stay on the UI thread.
 */
package com.quavolix.app.ui.startup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View

/**
 * Scene de chargement : une armoire par etape, en coordonnees de conception
 * 1280x720. L'armoire en cours est dessinee ouverte et ses etageres se
 * remplissent avec la fraction ; Zapeo siffle devant l'armoire ciblee.
 */
class VueArmoires(
    context: Context,
    private val clair: Boolean,
    // Couleur de la categorie par defaut, des objets et de la premiere note.
    private val accent: Int,
) : View(context) {

    /** Une armoire, telle que la page la connait. */
    data class Etape(
        val genre: RegleLignesChargement.Genre,
        val nom: String,
        val etat: StartupMaintenancePage.RingState,
        val fraction: Float,
        val statut: String,
        val couleurStatut: Int,
        // 1 = opaque ; < 1 : l'armoire entiere est dessinee en transparence.
        val opacite: Float,
    )

    /**
     * The background colour is also used for the ring around the completion badge, so the ring
     * blends into the view.
     */
    private val fond = if (clair) Color.rgb(0xF4, 0xF6, 0xFB) else Color.rgb(0x0E, 0x11, 0x20)
    private val base = if (clair) Color.WHITE else Color.rgb(0x15, 0x1A, 0x2E)
    private val creux = if (clair) Color.rgb(0x1B, 0x1F, 0x33) else Color.rgb(0x08, 0x0B, 0x16)
    private val piste = if (clair) Color.rgb(0xE3, 0xE8, 0xF0) else Color.rgb(0x27, 0x2C, 0x44)
    private val sol = if (clair) Color.rgb(0xE7, 0xEB, 0xF3) else Color.rgb(0x14, 0x18, 0x30)

    // Vert de la pastille "termine".
    private val vert = if (clair) 0xFF23834C.toInt() else 0xFF5CCB93.toInt()

    private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val texte = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    // Rayures diagonales en tile REPEAT, qui defilent sur la barre de l'armoire
    // en cours.
    private val rayures = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The gradient axis (16,16) repeats every 32 units along x, because the gradient position
        // is (x+y)/32. A 32-unit shift therefore gives the same stripes.
        shader = LinearGradient(
            0f, 0f, 16f, 16f,
            intArrayOf(0x4DFFFFFF, 0x4DFFFFFF, 0, 0),
            floatArrayOf(0f, 0.5f, 0.5f, 1f),
            Shader.TileMode.REPEAT,
        )
    }

    // Objets transitoires partages par tout le dessin (onDraw, armoire(),
    // dessinerOuverte()), pour ne pas reallouer a chaque image.
    private val rect = RectF()
    private val chemin = Path()

    /**
     * Time zero for every animation. Each frame's `t` is the time in ms since the view was built.
     */
    private val origine = SystemClock.uptimeMillis()
    private var animee = false

    // Position de Zapeo : elle glisse vers le centre de l'armoire ciblee, avec
    // un pas de temps borne a 100 ms.
    private var dernierMs = 0L
    /**
     * NaN means no position yet. The first zapeo() call places Zapeo straight on its target, so it
     * does not slide in from 0.
     */
    private var xZapeo = Float.NaN
    private val image = object : Runnable {
        // The flag is checked before reposting. Once onDetachedFromWindow() clears it, a run
        // already queued stops the loop instead of re-arming it.
        override fun run() {
            if (animee) {
                // The callback keeps reposting while the view is hidden but skips invalidate(), so
                // no frames are drawn until it is shown again.
                if (isShown) invalidate()
                postOnAnimation(this)
            }
        }
    }

    private var etapes: List<Etape> = emptyList()

    init {
        // Simple decor : la vue ne prend pas le focus.
        isFocusable = false
        setBackgroundColor(fond)
    }

    /** Remplace les etapes affichees et redessine. */
    fun montrer(etapes: List<Etape>) {
        this.etapes = etapes
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animee = true
        postOnAnimation(image)
    }

    override fun onDetachedFromWindow() {
        animee = false
        removeCallbacks(image)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val t = SystemClock.uptimeMillis() - origine
        // Uniform scale that fits the design box, with the leftover space split evenly. Example: a
        // 1920x1200 view gives min(1.5, 1.667) = 1.5, which draws 1920x1080 shifted down by 60.
        val echelle = minOf(width / LARGEUR, height / HAUTEUR)
        canvas.save()
        canvas.translate(
            (width - LARGEUR * echelle) / 2f,
            (height - HAUTEUR * echelle) / 2f,
        )
        canvas.scale(echelle, echelle)

        // gauches is indexed by step position, so it must return at least etapes.size entries.
        val gauches = RegleSceneArmoires.gauches(etapes.size)
        etapes.forEachIndexed { index, etape -> armoire(canvas, gauches[index], etape, t) }

        // Le sol, de la premiere a la derniere armoire, avec 40 de marge de
        // part et d'autre.
        val gche = gauches.firstOrNull()?.let { it - 40f } ?: 100f
        // With no steps the floor falls back to 100..1220. The right edge is the last cabinet's
        // left edge plus its 220 width plus the 40 margin.
        val dte = (gauches.lastOrNull() ?: 960f) + 220f + 40f
        rect.set(gche, 590f, dte, 596f)
        plein.color = sol
        canvas.drawRoundRect(rect, 3f, 3f, plein)

        // Zapeo n'apparait que s'il y a des etapes.
        if (etapes.isNotEmpty()) zapeo(canvas, t)

        canvas.restore()
    }

    private fun armoire(
        canvas: Canvas, gche: Float, etape: Etape, t: Long,
    ) {
        val teinte = couleur(etape.genre)
        val enCours = etape.etat == StartupMaintenancePage.RingState.RUNNING
        val ombre = melange(teinte, 0.22f, base)

        if (etape.opacite < 1f) {
            // The layer bounds cover the open side doors (-44..264 after the 112 shift) and the
            // badge that sticks out above the header. Both branches push exactly one save, which
            // the last restore() balances.
            canvas.saveLayerAlpha(gche - 60f, 92f, gche + 220f + 60f, 442f, (etape.opacite * 255f).toInt())
        } else {
            canvas.save()
        }
        canvas.save()
        // From here on, coordinates are local to the cabinet. The body spans 0..220 in x, and its
        // header starts at y = 0, which is y 112 on screen.
        canvas.translate(gche, 112f)
        rect.set(0f, 40f, 220f, 270f)
        plein.color = ombre
        canvas.drawRoundRect(rect, 10f, 10f, plein)
        rect.set(16f, 268f, 34f, 280f)
        canvas.drawRoundRect(rect, 5f, 5f, plein)
        rect.set(186f, 268f, 204f, 280f)
        canvas.drawRoundRect(rect, 5f, 5f, plein)

        // Only the RUNNING step is drawn open. Every other state, including DONE, shows closed
        // doors.
        if (enCours) dessinerOuverte(canvas, etape, teinte) else dessinerFermee(canvas, teinte)
        rect.set(-8f, 0f, 228f, 40f)
        plein.color = teinte
        canvas.drawRoundRect(rect, 12f, 12f, plein)

        // En-tete de categorie : le pictogramme et le nom, centres ensemble.
        texte.typeface = Typeface.DEFAULT_BOLD
        texte.textSize = 21f
        texte.color = Color.WHITE
        val centreX = 110f
        val largeurIcone = 30f
        val largeurTexte = texte.measureText(etape.nom)
        // Icon and name are centred as one block. Example: a name 90 wide gives 110 - (30 + 90) /
        // 2 = 50, so the icon sits at 50 and the text starts at 80.
        val xDepart = centreX - (largeurIcone + largeurTexte) / 2f
        DessinsArmoire.picto(canvas, etape.genre, xDepart, 9f, 22f)
        texte.textAlign = Paint.Align.LEFT
        canvas.drawText(etape.nom, xDepart + largeurIcone, 27f, texte)
        // Alignment goes back to CENTER because the status text below, and later draws, rely on
        // it.
        texte.textAlign = Paint.Align.CENTER

        // Pastille verte et coche pour une etape terminee ou sautee.
        if (etape.etat == StartupMaintenancePage.RingState.DONE ||
            etape.etat == StartupMaintenancePage.RingState.SKIPPED
        ) {
            plein.color = fond
            // A background-coloured disc of radius 18 under the radius-15 badge leaves a 3-unit
            // ring that separates it from the header.
            canvas.drawCircle(225f, 5f, 18f, plein)
            plein.color = vert
            canvas.drawCircle(225f, 5f, 15f, plein)
            DessinsArmoire.coche(canvas, 218f, -2f, 14f)
        }

        // Sous chaque armoire : le statut ecrit et, juste en dessous, la barre
        // d'avancement.
        texte.typeface = if (enCours) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        texte.textSize = 17f
        texte.color = etape.couleurStatut
        canvas.drawText(etape.statut, centreX, 305f, texte)

        val x0 = 0f
        rect.set(x0, 316f, x0 + 220f, 326f)
        plein.color = piste
        canvas.drawRoundRect(rect, 5f, 5f, plein)
        // Out-of-range fractions are clamped. Zero or less draws only the empty track.
        val remplie = etape.fraction.coerceIn(0f, 1f)
        if (remplie > 0f) {
            rect.set(x0, 316f, x0 + 220f * remplie, 326f)
            plein.color = teinte
            canvas.drawRoundRect(rect, 5f, 5f, plein)
            if (enCours) {
                // Les rayures defilent de 32 px toutes les 800 ms, limitees a
                // la partie remplie.
                canvas.save()
                canvas.clipRect(rect)
                // The offset grows from 0 to 32 over 800 ms and then wraps to 0. Because 32 is one
                // stripe period along x, the wrap shows no jump. Example: t % 800 = 400 gives 16.
                canvas.translate((t % 800L) * 32f / 800f, 0f)
                // The stripes extend 32 beyond each end so the shifted pattern still fills the
                // clipped bar.
                canvas.drawRect(x0 - 32f, 316f, x0 + 220f * remplie + 32f, 326f, rayures)
                canvas.restore()
            }
        }
        canvas.restore()
        canvas.restore()
    }

    /**
     * Any genre not listed here takes the constructor's accent colour.
     */
    private fun couleur(genre: RegleLignesChargement.Genre): Int = when (genre) {
        RegleLignesChargement.Genre.FILMS -> 0xFFEF9F27.toInt()
        RegleLignesChargement.Genre.SERIES -> 0xFF7F77DD.toInt()
        RegleLignesChargement.Genre.GUIDE -> 0xFF1D9E75.toInt()
        else -> accent
    }

    /** Porte fermee : deux panneaux, poignees a la couleur de categorie. */
    private fun dessinerFermee(canvas: Canvas, couleur: Int) {
        val panneau = if (clair) 0x8CFFFFFF.toInt() else 0x0FFFFFFF
        val contour = if (clair) 0x24141A2A else 0x24FFFFFF
        for (i in 0 until 2) {
            // The panels span 10..108 and 112..210, leaving a 4-unit gap in the middle. The
            // handles sit on the inner edges (93 and 120), next to that gap.
            val gauche = i * 102f + 10f
            val droite = 98f + gauche
            rect.set(gauche, 50f, droite, 260f)
            plein.color = panneau
            canvas.drawRoundRect(rect, 8f, 8f, plein)
            trait.strokeWidth = 1f
            trait.color = contour
            canvas.drawRoundRect(rect, 8f, 8f, trait)
            rect.set(gauche + 14f, 64f, droite - 14f, 246f)
            canvas.drawRoundRect(rect, 6f, 6f, trait)
            val poignee = if (i == 0) droite - 15f else gauche + 8f
            rect.set(poignee, 146f, poignee + 7f, 168f)
            plein.color = couleur
            canvas.drawRoundRect(rect, 3.5f, 3.5f, plein)
        }
    }

    /** Porte ouverte : battants lateraux d'une seule teinte, etageres et objets deja ranges. */
    private fun dessinerOuverte(canvas: Canvas, etape: Etape, couleur: Int) {
        // The two side doors are trapezoids 44 wide that narrow from the body's full height,
        // 40..270, to 60.7..249.3 at their outer edge.
        plein.color = melange(couleur, 0.4f, base)
        chemin.reset()
        chemin.moveTo(-44f, 60.7f)
        chemin.lineTo(0f, 40f)
        chemin.lineTo(0f, 270f)
        chemin.lineTo(-44f, 249.3f)
        chemin.close()
        canvas.drawPath(chemin, plein)
        chemin.reset()
        chemin.moveTo(220f, 40f)
        chemin.lineTo(264f, 60.7f)
        chemin.lineTo(264f, 249.3f)
        chemin.lineTo(220f, 270f)
        chemin.close()
        canvas.drawPath(chemin, plein)

        rect.set(8f, 48f, 212f, 262f)
        plein.color = creux
        canvas.drawRoundRect(rect, 8f, 8f, plein)
        trait.strokeWidth = 6f
        // The outline keeps the RGB of the category colour and forces its alpha to 0x55, because
        // `and` and `or` are evaluated left to right.
        trait.color = 0xFFFFFF and couleur or 0x55000000
        canvas.drawRoundRect(rect, 8f, 8f, trait)

        val ombre = melange(couleur, 0.55f, Color.BLACK)
        repeat(3) {
            // The three shelf tops fall at y = 121.3, 188.7 and 256, and each shelf is drawn 3
            // units thick above that line.
            val y = 67.333336f * (it + 1) + 54f
            plein.color = ombre
            canvas.drawRect(16f, y - 3f, 204f, y, plein)
        }

        val nombre = RegleSceneArmoires.placesRemplies(etape.fraction)
        for (index in 0 until nombre) {
            val place = RegleSceneArmoires.place(index)
            // place.first picks the shelf and place.second the column. Column 0 gives x 39.5 and
            // column 3 gives 180.5, and the object is drawn 21 units above the shelf top.
            val baseY = (place.first + 1) * 67.333336f + 54f - 3f
            val centreX = (place.second + 0.5f) * 47f + 16f
            DessinsArmoire.objet(
                canvas, etape.genre, centreX,
                baseY - 6f - 15f, 30f, accent, creux,
            )
        }
    }

    // Melange lineaire : part de la premiere couleur, le reste de la seconde.
    private fun melange(couleur: Int, part: Float, autre: Int): Int = Color.rgb(
        (Color.red(couleur) * part + Color.red(autre) * (1f - part)).toInt(),
        (Color.green(couleur) * part + Color.green(autre) * (1f - part)).toInt(),
        (Color.blue(couleur) * part + Color.blue(autre) * (1f - part)).toInt(),
    )

    /**
     * Zapeo devant l'armoire ciblee, les objets qui volent pendant le
     * lancement, puis ses notes de musique.
     */
    private fun zapeo(canvas: Canvas, t: Long) {
        val etats = etapes.map { it.etat }
        val cible = RegleSceneArmoires.centre(etapes.size, RegleSceneArmoires.cible(etats))
        if (xZapeo.isNaN()) xZapeo = cible
        // The frame step is clamped to 0..100 ms, so the first frame (dernierMs = 0) or a long
        // pause moves Zapeo by at most 100/180 of the gap. Example: from 300 toward 600 with 16 ms
        // gives about 326.7.
        val depasse = (t - dernierMs).coerceIn(0L, 100L)
        dernierMs = t
        xZapeo += (cible - xZapeo) * (depasse / 180f).coerceAtMost(1f)
        val arrive = RegleSceneArmoires.lance(etats)
        // getOrNull leaves `depart` null if cible() returns an index outside the list, and then no
        // objects fly.
        val depart = etapes.getOrNull(RegleSceneArmoires.cible(etats))

        if (arrive && depart != null) {
            repeat(3) { i ->
                val vol = RegleSceneArmoires.vol(i, t)
                if (vol.opacite <= 0f) return@repeat
                // Each flying object pushes a save and an alpha layer, so two restores follow.
                // Objects with zero opacity are skipped before any save.
                canvas.save()
                canvas.translate(
                    xZapeo + vol.dx,
                    522f + vol.dy,
                )
                canvas.rotate(vol.rotation)
                canvas.scale(vol.echelle, vol.echelle)
                canvas.saveLayerAlpha(-20f, -20f, 20f, 20f, (vol.opacite * 255f).toInt())
                DessinsArmoire.objet(canvas, depart.genre, 0f, 0f, 30f, accent, creux)
                canvas.restore()
                canvas.restore()
            }
        }

        canvas.save()
        canvas.translate(
            xZapeo - 60f,
            452f,
        )
        // Drawn after the flying objects, so Zapeo is painted over them.
        ZapeoSiffleur.dessiner(canvas, t, arrive, clair)
        canvas.restore()

        // Deux notes au-dessus de Zapeo : la premiere a l'accent, la seconde en rose.
        repeat(2) { i ->
            val vol = RegleSceneArmoires.note(i, t)
            if (vol.opacite <= 0f) return@repeat
            canvas.save()
            canvas.translate(
                xZapeo + 34f + vol.dx,
                488f + vol.dy,
            )
            canvas.rotate(vol.rotation)
            // The layer box (-2..22 by -2..26) fades one note of size 20 at once, instead of
            // fading each of its strokes separately.
            canvas.saveLayerAlpha(-2f, -2f, 22f, 26f, (vol.opacite * 255f).toInt())
            DessinsArmoire.note(canvas, 0f, 0f, 20f, if (i == 0) accent else 0xFFF472B6.toInt())
            canvas.restore()
            canvas.restore()
        }
    }

    private companion object {
        /**
         * Design-space size that onDraw() scales to fit. Every coordinate in this class is in
         * these units.
         */
        const val LARGEUR = 1280f
        const val HAUTEUR = 720f
    }
}
