/*
 * Builds the bottom help bar of remote keys, each followed by its action label. montrer cuts the
 * request to four entries, then either rewrites only the labels when the key sequence is unchanged
 * or rebuilds every child. textes holds the label views in the same order as actuelles, which is
 * what lets the label-only path index them. touche renders Back and OK as boxed text and every
 * other key as a Fleches view, which draws a ring and chevrons with one reused Paint and Path.
 */
package com.quavolix.app.ui.marvin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.Viewport

/**
 * Barre d'aide : les touches de la télécommande, dessinées, chacune
 * suivie de son action. [montrer] reçoit les paires touche/texte, quatre
 * au plus ; Retour est rendu comme une touche en boîte. Sur tablette,
 * la barre reste masquée.
 */
class BarreAide(private val v: MarvinVues) {

    /** La barre, ses aides centrées. */
    val view: LinearLayout = LinearLayout(v.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setBackgroundColor(MarvinCouleurs.barreAide)
        if (Viewport.tablette) visibility = View.GONE
    }
    /**
     * The last entries shown, after the cut to four. Each new request is compared against them to
     * skip redundant work.
     */
    private var actuelles: List<Aide> = emptyList()
    /**
     * Label views in display order, one for each entry of actuelles. The label-only update writes
     * textes[i] for entry i, so both lists must stay aligned.
     */
    private val textes = mutableListOf<TextView>()

    /** La touche telle qu'elle se lit : les flèches dessinées au trait,
     *  OK sur le fond de choix, Retour en un mot encadré. */
    private fun touche(touche: Touche): View = when (touche) {
        Touche.RETOUR -> v.texte(17, MarvinCouleurs.texteDoux, true).apply {
            text = Tr.t("RETOUR")
            gravity = Gravity.CENTER
            background = v.fond(Color.TRANSPARENT, 26, MarvinCouleurs.texteGris, 2)
            setPadding(v.px(14), 0, v.px(14), 0)
        }
        Touche.OK -> v.texte(19, MarvinCouleurs.choixTexte, true).apply {
            text = Tr.t("OK")
            gravity = Gravity.CENTER
            background = v.fond(MarvinCouleurs.choixFond, 26)
        }
        else -> Fleches(v.activity, touche)
    }

    /**
     * Every size is derived from the width and the height is only used for centring, so this view
     * relies on the 50×50 px params that montrer gives it.
     */
    class Fleches(context: Context, private val t: Touche) : View(context) {

        private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val chemin = Path()

        /** Quatre petits chevrons en couronne, pour la croix. */
        private fun chevronCourt(cx: Float, cy: Float, recul: Float, bras: Float, canvas: Canvas) {
            // Each pair is an outward direction. The tip sits recul away from the centre and both
            // arms fold back toward it, so the four chevrons point away from the middle.
            listOf(0f to -1f, 0f to 1f, -1f to 0f, 1f to 0f).forEach { (dx, dy) ->
                val mx = cx + dx * recul
                val my = cy + dy * recul
                chemin.reset()
                chemin.moveTo(mx - dy * bras - dx * bras, my - dx * bras - dy * bras)
                chemin.lineTo(mx, my)
                chemin.lineTo(mx + dy * bras - dx * bras, my + dx * bras - dy * bras)
                canvas.drawPath(chemin, trait)
            }
        }

        public override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val cx = w / 2f
            val cy = h / 2f
            // Le cercle de la touche, d'un gris pâle sous le trait du chevron.
            trait.apply {
                color = MarvinCouleurs.texteGris
                strokeWidth = w * 0.04f
            }
            canvas.drawCircle(cx, cy, w / 2f - trait.strokeWidth, trait)

            trait.apply {
                color = MarvinCouleurs.texte
                strokeWidth = w * 0.055f
            }
            val ou = w * 0.10f   // longueur des branches du chevron
            val co = w * 0.17f   // demi-écart d'une flèche double

            // Un chevron ouvert vers (dx, dy), sa pointe au centre décalé de (decX, decY).
            fun chevron(dx: Float, dy: Float, recul: Float, decX: Float, decY: Float, canvas: Canvas) {
                // For dx=1, dy=0 and bras=b, the path runs (mx−b, my−b) → (mx, my) → (mx−b, my+b),
                // a '>' with its tip at (mx, my). Swapping dx and dy rotates it.
                chemin.reset()
                val mx = cx + decX
                val my = cy + decY
                val bras = recul
                // Les deux branches partent en arrière de la pointe.
                chemin.moveTo(mx - dy * bras - dx * bras, my - dx * bras - dy * bras)
                chemin.lineTo(mx, my)
                chemin.lineTo(mx + dy * bras - dx * bras, my + dx * bras - dy * bras)
                canvas.drawPath(chemin, trait)
            }

            when (t) {
                // A single arrow shifts its tip by half an arm so the chevron is centred. With
                // w=50, ou=5, so the tip is at cx+2.5 and the arms end at cx−2.5.
                Touche.DROITE -> chevron(1f, 0f, ou, ou / 2f, 0f, canvas)
                Touche.GAUCHE -> chevron(-1f, 0f, ou, -ou / 2f, 0f, canvas)
                Touche.HAUT -> chevron(0f, -1f, ou, 0f, -ou / 2f, canvas)
                Touche.BAS -> chevron(0f, 1f, ou, 0f, ou / 2f, canvas)
                // A double arrow puts two tips co from the centre in opposite directions. For w=50
                // that is ±8.5 px, with the arms ending at ±3.5.
                Touche.GAUCHE_DROITE -> {
                    chevron(-1f, 0f, ou, -co, 0f, canvas)
                    chevron(1f, 0f, ou, co, 0f, canvas)
                }
                Touche.HAUT_BAS -> {
                    chevron(0f, -1f, ou, 0f, -co, canvas)
                    chevron(0f, 1f, ou, 0f, co, canvas)
                }
                // The cross places four outward tips at 20 % of the width from the centre, with
                // arms 70 % as long as those of a single arrow. Keys that fall to else show only
                // the ring.
                Touche.CROIX -> chevronCourt(cx, cy, w * 0.2f, ou * 0.7f, canvas)
                else -> { }
            }
        }
    }

    /** Montre au plus quatre aides ; la barre n'est reconstruite que si les touches changent. */
    fun montrer(entrees: List<Aide>) {
        val nouvelles = entrees.take(4)
        // An identical request does nothing, which also covers an empty list on a bar that is
        // already empty.
        if (nouvelles == actuelles) return
        // Only the key sequence decides whether the views are reused. Changed labels on the same
        // keys take the fast path.
        val memesTouches = nouvelles.map { it.touche } == actuelles.map { it.touche }
        if (memesTouches && textes.size == nouvelles.size) {
            // Mêmes touches : seuls les libellés changent, on met à jour
            // les textes sans reconstruire la barre.
            actuelles = nouvelles
            nouvelles.forEachIndexed { i, e -> textes[i].text = e.texte }
            return
        }
        actuelles = nouvelles
        view.removeAllViews()
        textes.clear()
        nouvelles.forEachIndexed { i, e ->
            val parKey = if (e.touche == Touche.RETOUR) LinearLayout.LayoutParams.WRAP_CONTENT else v.px(50)
            view.addView(touche(e.touche), LinearLayout.LayoutParams(parKey, v.px(50)).apply {
                // The 48 px gap separates each key/label pair from the one before it. The first
                // pair has no gap, so the group stays centred.
                if (i > 0) marginStart = v.px(48)
            })
            val p = v.texte(24, MarvinCouleurs.texteDoux)
            p.text = e.texte
            textes += p
            view.addView(p, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = v.px(14) })
        }
    }

    fun montrer(vararg entrees: Aide) = montrer(entrees.asList())
}
