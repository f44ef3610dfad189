/*
 * Shows a bottom sheet inside a full-screen dimmed veil. The sheet holds a drag handle and the
 * caller's contenu column. The constructor builds the whole view tree once and keeps it, so the
 * same instance can be opened again. ouvrir hands the veil to cadre.poserPanneau and slides the
 * sheet up, fermer passes the veil to cadre.retirerPanneau, and ouvert reports whether the veil is
 * currently attached.
 */
package com.quavolix.app.telephone.cadre

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Feuille qui glisse depuis le bas de l'écran, sur fond assombri. Une poignée la surmonte ; un tap
 * sur le fond la referme. La hauteur est fixe (en dp) ou, à 0, s'adapte au contenu.
 */
class PanneauBas(
    private val cadre: CadreTelephone,
    /** Hauteur en dp ; 0 = s'adapte au contenu. */
    private val hauteurDp: Int = 0,
    /** Action jouée quand l'utilisateur touche en dehors de la feuille. */
    private val surFondTouche: () -> Unit = { },
) {
    private val kit = cadre.kit

    /** Colonne à peupler : c'est le contenu qui s'affiche dans la feuille. */
    val contenu: LinearLayout = kit.colonne()
    private val feuille: LinearLayout
    private val voile: FrameLayout

    init {
        voile = FrameLayout(kit.context).apply {
            // An alpha of 128 out of 255 makes the dark veil about half transparent.
            setBackgroundColor(Color.argb(128, 8, 12, 20))
            isClickable = true
            // The panel is closed before surFondTouche runs, so the callback already sees ouvert
            // as false.
            setOnClickListener { fermer(); surFondTouche.invoke() }
        }
        feuille = kit.colonne().apply {
            background = kit.fondHaut(kit.p.surface, 26f)
            elevation = kit.dp(12).toFloat()
            isClickable = true   // avale les tap pour qu'ils ne se propagent pas au fond
            setPadding(kit.dp(16), kit.dp(10), kit.dp(16), kit.dp(20))
            // Petite poignée décorative + corps.
            addView(View(kit.context).apply { background = kit.fond(kit.p.ligne, 3f) },
                LinearLayout.LayoutParams(kit.dp(44), kit.dp(5)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = kit.dp(10)
                })
            // With a fixed height, contenu gets height 0 and weight 1, so it fills what is left
            // after the handle and the padding. Otherwise it wraps its content.
            addView(contenu, LinearLayout.LayoutParams(
                Kit.MATCH, if (hauteurDp > 0) 0 else Kit.WRAP, if (hauteurDp > 0) 1f else 0f))
        }
        // The sheet is pinned to the bottom of the veil. A fixed hauteurDp is converted to pixels
        // here.
        voile.addView(feuille, FrameLayout.LayoutParams(
            Kit.MATCH, if (hauteurDp > 0) kit.dp(hauteurDp) else Kit.WRAP, Gravity.BOTTOM))
    }

    /** Ouvre la feuille par-dessus le lecteur, avec une glissade depuis le bas. */
    fun ouvrir() {
        cadre.poserPanneau(voile, this)
        // The sheet starts 600dp below its place and slides back to 0 over 220ms. A sheet taller
        // than 600dp is therefore partly visible from the first frame.
        feuille.translationY = kit.dp(600).toFloat()
        feuille.animate().translationY(0f).setDuration(220).start()
    }

    fun fermer() {
        // Closing removes the veil at once, with no animation.
        cadre.retirerPanneau(voile)
    }

    val ouvert: Boolean get() = voile.parent != null
}
