/*
 * Draws one of twelve profile avatars straight onto the canvas, in a 0–100 coordinate space scaled
 * to the bounds and clipped to a disc. draw picks the background from FONDS and the subject by id.
 * Subjects are built from a few fill and stroke primitives that share one Paint and one Path. Each
 * primitive sets its style and colour before drawing, so the order of calls decides which shape
 * covers which. NOMS holds the labels, indexed the same way as FONDS and the cases in draw.
 */
package com.quavolix.app.profils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Avatar des profils, entièrement dessiné en Canvas, sans aucune ressource. Un avatar = un fond
 * de couleur + un sujet dessiné par-dessus, le tout clipé dans un disque.
 *
 * 0–4 : "personnes" (peau + cheveux + silhouette vêtue, coiffure = le trait distinctif).
 * 5–11 : créatures (animaux, robot, hibou, martien).
 */
class AvatarDrawable(avatar: Int) : Drawable() {

    /**
     * FONDS[id] in draw needs this value to lie in 0–11; any id other than 0–10 reaches the
     * extraterrestre case.
     */
    private val id = ProfilsLogique.avatarValide(avatar)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by the circular clip in draw and by triangle; each resets it before building a shape.
     */
    private val chemin = Path()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Empty bounds would give a zero scale, so nothing is drawn.
        if (b.width() <= 0 || b.height() <= 0) return
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        // x and y are scaled separately, so 200×100 bounds give scales 2 and 1 and the disc is
        // stretched into an ellipse.
        val echelle = b.width() / 100f
        canvas.scale(echelle, b.height() / 100f)
        // Clip circulaire : l'avatar épouse le bouton rond sans bord anguleux.
        chemin.reset()
        chemin.addCircle(50f, 50f, 50f, Path.Direction.CW)
        canvas.clipPath(chemin)
        // The background fills the whole square; the clip keeps only the disc, so the corners stay
        // unpainted.
        fond(canvas, FONDS[id])
        when (id) {
            0 -> personne(canvas, PEAU1, Color.rgb(70, 45, 28), Color.rgb(46, 112, 196), Coiffure.COURTE)
            1 -> personne(canvas, PEAU2, Color.rgb(54, 34, 22), Color.rgb(200, 60, 110), Coiffure.LONGUE)
            2 -> personne(canvas, PEAU3, Color.rgb(30, 24, 22), Color.rgb(60, 130, 90), Coiffure.BARBE)
            3 -> personne(canvas, PEAU1, Color.rgb(190, 90, 40), Color.rgb(250, 250, 250), Coiffure.CHIGNON)
            4 -> personne(canvas, PEAU2, Color.rgb(54, 34, 22), Color.rgb(250, 190, 40), Coiffure.CASQUETTE)
            5 -> chat(canvas)
            6 -> chien(canvas)
            7 -> panda(canvas)
            8 -> renard(canvas)
            9 -> robot(canvas)
            10 -> hibou(canvas)
            else -> extraterrestre(canvas)
        }
        // Undoes the translate, scale and clip, leaving the canvas as it was given.
        canvas.restore()
    }

    // --- Silhouettes "personne" : tête ovale, cou, épaules, coiffure pleine couleur. ---

    enum class Coiffure { COURTE, LONGUE, BARBE, CHIGNON, CASQUETTE }

    /**
     * Later shapes cover earlier ones: back hair, torso, neck, head, hairstyle, then eyes and
     * mouth on top. The torso oval runs to y 130, so the disc clip cuts it off at the bottom.
     */
    private fun personne(canvas: Canvas, peau: Int, cheveux: Int, haut: Int, coiffure: Coiffure) {
        // Long hair is drawn first so the torso and head hide most of it, leaving only its edges
        // beside the face.
        if (coiffure == Coiffure.LONGUE) {
            // Mèches dans le dos, dessous le buste.
            rect(canvas, 26f, 36f, 74f, 84f, 18f, cheveux)
        }
        // Torse.
        ovale(canvas, 18f, 78f, 82f, 130f, haut)
        // Cou.
        rect(canvas, 43f, 66f, 57f, 82f, 4f, peau)
        // Tête.
        ovale(canvas, 28f, 26f, 72f, 74f, peau)
        // Coiffure — la partie vraiment reconnaissable.
        when (coiffure) {
            Coiffure.COURTE -> {
                // Clipping to y < 40 keeps only the top of the hair oval, a cap from y 20 to 40
                // over a head that starts at y 26. COURTE and LONGUE draw the same cap and differ
                // only by the back strands.
                canvas.save(); canvas.clipRect(0f, 0f, 100f, 40f)
                ovale(canvas, 26f, 20f, 74f, 66f, cheveux); canvas.restore()
            }
            Coiffure.LONGUE -> {
                canvas.save(); canvas.clipRect(0f, 0f, 100f, 40f)
                ovale(canvas, 26f, 20f, 74f, 66f, cheveux); canvas.restore()
            }
            Coiffure.BARBE -> {
                // The hair cap is cut at y 38. Then the part of a second oval below y 58 covers
                // the jaw as a beard, and a skin oval at y 60–70 reopens the mouth area.
                canvas.save(); canvas.clipRect(0f, 0f, 100f, 38f)
                ovale(canvas, 26f, 20f, 74f, 66f, cheveux); canvas.restore()
                canvas.save(); canvas.clipRect(0f, 58f, 100f, 100f)
                ovale(canvas, 28f, 30f, 72f, 82f, cheveux); canvas.restore()
                ovale(canvas, 38f, 60f, 62f, 70f, peau) // lèvres entre moustache et barbe
            }
            Coiffure.CHIGNON -> {
                // The bun is drawn before the cap, so the cap, starting at y 20, covers the lower
                // part of the bun's disc (y 9–27).
                disque(canvas, 50f, 18f, 9f, cheveux) // chignon dépassant du crâne
                canvas.save(); canvas.clipRect(0f, 0f, 100f, 40f)
                ovale(canvas, 26f, 20f, 74f, 66f, cheveux); canvas.restore()
            }
            Coiffure.CASQUETTE -> {
                canvas.save(); canvas.clipRect(0f, 0f, 100f, 40f)
                // The crown uses the top's colour and is clipped at y 40 like the hair.
                ovale(canvas, 25f, 18f, 75f, 62f, haut) // calot de la couleur du haut
                canvas.restore()
                // Visière.
                rect(canvas, 44f, 36f, 86f, 43f, 3f, haut)
            }
        }
        // Visage au-dessous de la coiffure ; avec la barbe, bouche blanche plus étroite.
        yeux(canvas, 52f)
        // With the beard, the mouth moves down to y 64, narrows to width 10 and is drawn in white.
        if (coiffure != Coiffure.BARBE) {
            sourire(canvas, 50f, 61f, 14f)
        } else {
            sourire(canvas, 50f, 64f, 10f, Color.WHITE)
        }
    }

    // --- Créatures. ---

    private fun chat(canvas: Canvas) {
        // The ears are drawn before the head, so the head oval hides their bases.
        val pelage = Color.rgb(247, 148, 56)
        val clair = Color.rgb(255, 224, 190)
        // Oreilles pointues.
        triangle(canvas, 24f, 40f, 28f, 10f, 48f, 28f, pelage)
        triangle(canvas, 76f, 40f, 72f, 10f, 52f, 28f, pelage)
        // Intérieur d'oreille rose.
        triangle(canvas, 30f, 34f, 32f, 18f, 42f, 28f, Color.rgb(255, 170, 170))
        triangle(canvas, 70f, 34f, 68f, 18f, 58f, 28f, Color.rgb(255, 170, 170))
        // Tête.
        ovale(canvas, 18f, 24f, 82f, 84f, pelage)
        // Museau clair.
        ovale(canvas, 36f, 56f, 64f, 78f, clair)
        // Eyes sit at y 48 with an offset of 14, giving discs of radius 3.6 at x 36 and 64.
        yeux(canvas, 48f, 14f, 3.6f)
        // Nez.
        triangle(canvas, 45f, 58f, 55f, 58f, 50f, 64f, Color.rgb(230, 90, 110))
        // Bouche + moustaches.
        sourire(canvas, 50f, 66f, 14f)
        // The whiskers are drawn last so they cross over the head's edge: two per side, running
        // inward from x 14 and x 86.
        trait(canvas, 14f, 58f, 32f, 62f, 1.6f, Color.WHITE)
        trait(canvas, 14f, 68f, 32f, 66f, 1.6f, Color.WHITE)
        trait(canvas, 86f, 58f, 68f, 62f, 1.6f, Color.WHITE)
        trait(canvas, 86f, 68f, 68f, 66f, 1.6f, Color.WHITE)
    }

    /**
     * The drooping ears come first, so only their outer parts show beside the head.
     */
    private fun chien(canvas: Canvas) {
        val pelage = Color.rgb(212, 160, 100)
        val oreilles = Color.rgb(120, 78, 44)
        // Oreilles tombantes.
        ovale(canvas, 12f, 22f, 36f, 70f, oreilles)
        ovale(canvas, 64f, 22f, 88f, 70f, oreilles)
        // Tête.
        ovale(canvas, 22f, 20f, 78f, 86f, pelage)
        // Museau clair.
        ovale(canvas, 34f, 52f, 66f, 80f, Color.rgb(250, 234, 208))
        yeux(canvas, 46f, 13f, 3.6f)
        // Truffe.
        ovale(canvas, 42f, 54f, 58f, 64f, Color.rgb(40, 32, 30))
        trait(canvas, 50f, 64f, 50f, 70f, 2f, SOMBRE)
        // Langue.
        ovale(canvas, 44f, 70f, 56f, 80f, Color.rgb(240, 110, 130))
    }

    private fun panda(canvas: Canvas) {
        val noir = SOMBRE
        // Oreilles.
        disque(canvas, 24f, 24f, 12f, noir)
        disque(canvas, 76f, 24f, 12f, noir)
        // Face blanche.
        ovale(canvas, 16f, 20f, 84f, 86f, Color.rgb(250, 250, 250))
        // Yeux cerclés de noir.
        ovale(canvas, 26f, 38f, 44f, 62f, noir)
        ovale(canvas, 56f, 38f, 74f, 62f, noir)
        // The white highlights sit inside the dark eye patches, whose centres are at x 35 and 65.
        disque(canvas, 36f, 51f, 3.4f, Color.WHITE)
        disque(canvas, 64f, 51f, 3.4f, Color.WHITE)
        // Museau.
        ovale(canvas, 44f, 60f, 56f, 69f, noir)
        sourire(canvas, 50f, 73f, 14f)
    }

    private fun renard(canvas: Canvas) {
        val roux = Color.rgb(232, 112, 30)
        // Oreilles + pinceaux noirs.
        triangle(canvas, 20f, 44f, 22f, 8f, 46f, 28f, roux)
        triangle(canvas, 80f, 44f, 78f, 8f, 54f, 28f, roux)
        // The dark tufts sit inside the ears; the head drawn next covers their lower edges.
        triangle(canvas, 24f, 30f, 24f, 14f, 36f, 26f, SOMBRE)
        triangle(canvas, 76f, 30f, 76f, 14f, 64f, 26f, SOMBRE)
        // Tête pointue.
        ovale(canvas, 18f, 26f, 82f, 84f, roux)
        // Masque clair sur le museau.
        triangle(canvas, 18f, 54f, 50f, 88f, 50f, 56f, Color.rgb(255, 244, 232))
        // The two pale triangles share the edge x = 50 from y 56 to y 88, so together they form
        // one mask that widens out to the cheeks at x 18 and x 82.
        triangle(canvas, 82f, 54f, 50f, 88f, 50f, 56f, Color.rgb(255, 244, 232))
        yeux(canvas, 48f, 14f, 3.6f)
        disque(canvas, 50f, 79f, 4.6f, SOMBRE)
    }

    private fun robot(canvas: Canvas) {
        val metal = Color.rgb(190, 200, 214)
        val sombre = Color.rgb(120, 130, 146)
        // Antenne.
        trait(canvas, 50f, 10f, 50f, 24f, 3f, sombre)
        disque(canvas, 50f, 9f, 5f, Color.rgb(240, 80, 80))
        // Tête carrée.
        rect(canvas, 20f, 24f, 80f, 82f, 12f, metal)
        // Oreilles.
        rect(canvas, 12f, 42f, 20f, 62f, 4f, sombre)
        rect(canvas, 80f, 42f, 88f, 62f, 4f, sombre)
        // Visière-écran.
        rect(canvas, 28f, 36f, 72f, 60f, 8f, Color.rgb(30, 42, 66))
        rect(canvas, 33f, 43f, 45f, 53f, 3f, Color.rgb(90, 230, 240))
        rect(canvas, 55f, 43f, 67f, 53f, 3f, Color.rgb(90, 230, 240))
        // Bouche-grille.
        rect(canvas, 32f, 68f, 68f, 76f, 3f, Color.rgb(30, 42, 66))
        // Four vertical strokes, 8 apart at x 38 to 62, form the grille bars inside the mouth,
        // which spans x 32–68.
        for (x in intArrayOf(38, 46, 54, 62)) trait(canvas, x.toFloat(), 69f, x.toFloat(), 75f, 1.4f, metal)
    }

    private fun hibou(canvas: Canvas) {
        val plumes = Color.rgb(140, 98, 64)
        val clair = Color.rgb(222, 196, 160)
        // Aigrettes.
        triangle(canvas, 24f, 34f, 22f, 8f, 44f, 24f, plumes)
        triangle(canvas, 76f, 34f, 78f, 8f, 56f, 24f, plumes)
        // Corps.
        ovale(canvas, 16f, 18f, 84f, 94f, plumes)
        // Ventre clair.
        ovale(canvas, 30f, 70f, 70f, 92f, clair)
        // Grands yeux ronds.
        disque(canvas, 36f, 46f, 15f, Color.WHITE)
        disque(canvas, 64f, 46f, 15f, Color.WHITE)
        // Each pupil is offset one unit toward the centre and one unit down from its white disc.
        disque(canvas, 37f, 47f, 6.5f, SOMBRE)
        disque(canvas, 63f, 47f, 6.5f, SOMBRE)
        // Bec.
        triangle(canvas, 44f, 56f, 56f, 56f, 50f, 68f, Color.rgb(250, 170, 40))
    }

    private fun extraterrestre(canvas: Canvas) {
        val vert = Color.rgb(120, 200, 90)
        val sombre = Color.rgb(20, 24, 30)
        // Antennes + boules.
        trait(canvas, 36f, 22f, 28f, 8f, 2.4f, vert)
        disque(canvas, 27f, 7f, 4f, vert)
        trait(canvas, 64f, 22f, 72f, 8f, 2.4f, vert)
        disque(canvas, 73f, 7f, 4f, vert)
        // Crâne en gouttelette.
        ovale(canvas, 20f, 18f, 80f, 90f, vert)
        // Yeux en amande, penchés.
        canvas.save()
        // Each eye is rotated about a point near its own centre, −18° on the left and +18° on the
        // right. save/restore keeps the rotation from reaching any later shape.
        canvas.rotate(-18f, 36f, 50f)
        ovale(canvas, 24f, 40f, 48f, 62f, sombre)
        canvas.restore()
        canvas.save()
        canvas.rotate(18f, 64f, 50f)
        ovale(canvas, 52f, 40f, 76f, 62f, sombre)
        canvas.restore()
        disque(canvas, 40f, 49f, 2.6f, Color.WHITE)
        disque(canvas, 60f, 49f, 2.6f, Color.WHITE)
        // Petite bouche.
        sourire(canvas, 50f, 74f, 10f, Color.rgb(40, 90, 40))
    }

    // --- Primitives de dessin (espace 0–100, peinture réutilisée). ---

    private fun fond(canvas: Canvas, couleur: Int) {
        paint.style = Paint.Style.FILL
        paint.color = couleur
        canvas.drawRect(0f, 0f, 100f, 100f, paint)
    }

    private fun ovale(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, couleur: Int) {
        paint.style = Paint.Style.FILL
        paint.color = couleur
        canvas.drawOval(RectF(l, t, r, b), paint)
    }

    private fun rect(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, rayon: Float, couleur: Int) {
        paint.style = Paint.Style.FILL
        paint.color = couleur
        canvas.drawRoundRect(RectF(l, t, r, b), rayon, rayon, paint)
    }

    private fun disque(canvas: Canvas, cx: Float, cy: Float, rayon: Float, couleur: Int) {
        paint.style = Paint.Style.FILL
        paint.color = couleur
        canvas.drawCircle(cx, cy, rayon, paint)
    }

    private fun triangle(canvas: Canvas, ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float, couleur: Int) {
        // Resets the shared Path, so the previous shape it held, such as the clip outline, is
        // discarded before the triangle is built.
        chemin.reset()
        chemin.moveTo(ax, ay)
        chemin.lineTo(bx, by)
        chemin.lineTo(cx, cy)
        chemin.close()
        paint.style = Paint.Style.FILL
        paint.color = couleur
        canvas.drawPath(chemin, paint)
    }

    private fun trait(canvas: Canvas, ax: Float, ay: Float, bx: Float, by: Float, epaisseur: Float, couleur: Int) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = epaisseur
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = couleur
        canvas.drawLine(ax, ay, bx, by, paint)
        // Puts the shared Paint back to FILL after the stroke; strokeWidth and strokeCap stay
        // changed.
        paint.style = Paint.Style.FILL
    }

    /**
     * Draws a symmetric pair at x = 50 − dx and 50 + dx. With the defaults, that is radius 3 at x
     * 40 and x 60.
     */
    private fun yeux(canvas: Canvas, y: Float, dx: Float = 10f, rayon: Float = 3f, couleur: Int = SOMBRE) {
        disque(canvas, 50f - dx, y, rayon, couleur)
        disque(canvas, 50f + dx, y, rayon, couleur)
    }

    /** Sourire : simple arc de trait, lisible à distance même en rendu lissé. */
    private fun sourire(canvas: Canvas, cx: Float, cy: Float, largeur: Float, couleur: Int = SOMBRE) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.6f
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = couleur
        val demi = largeur / 2f
        // Angles run clockwise from 3 o'clock, so the sweep from 15° to 165° traces the lower part
        // of the oval, a smile. Example: width 14 at (50, 61) gives an oval spanning x 43–57 and y
        // about 56.3–65.7.
        canvas.drawArc(RectF(cx - demi, cy - largeur / 3f, cx + demi, cy + largeur / 3f), 15f, 150f, false, paint)
        paint.style = Paint.Style.FILL
    }

    // --- Drawable de base. ---

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Translucent, because the circular clip leaves the corners of the bounds unpainted.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        /**
         * Dark shade shared by eyes, mouths and dark features across the avatars.
         */
        private val SOMBRE = Color.rgb(34, 38, 48)
        /**
         * Skin tones used only by the person avatars.
         */
        private val PEAU1 = Color.rgb(246, 204, 168)
        private val PEAU2 = Color.rgb(205, 146, 98)
        private val PEAU3 = Color.rgb(142, 92, 62)

        /** Fond de chaque avatar, même longueur que [NOMS]. */
        private val FONDS = intArrayOf(
            Color.rgb(244, 185, 66),  // 0 jaune
            Color.rgb(232, 106, 146), // 1 rose
            Color.rgb(76, 139, 245),  // 2 bleu
            Color.rgb(126, 87, 194),  // 3 violet
            Color.rgb(38, 166, 154),  // 4 turquoise
            Color.rgb(120, 190, 230), // 5 ciel (chat)
            Color.rgb(160, 200, 120), // 6 sauge (chien)
            Color.rgb(144, 164, 174), // 7 gris (panda)
            Color.rgb(90, 160, 210),  // 8 bleu (renard)
            Color.rgb(92, 107, 192),  // 9 indigo (robot)
            Color.rgb(232, 150, 100), // 10 orange (hibou)
            Color.rgb(60, 70, 120),   // 11 nuit (martien)
        )

        /** Libellé de chaque avatar, même longueur que [FONDS]. */
        val NOMS = listOf(
            "Garçon", "Fille", "Barbu", "Chignon", "Casquette",
            "Chat", "Chien", "Panda", "Renard", "Robot", "Hibou", "Martien",
        )
    }
}
