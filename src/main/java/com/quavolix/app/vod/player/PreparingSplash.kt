/*
 * Builds in code a full-screen "preparing" overlay: a dark or Toon-styled FrameLayout that centres
 * a column holding the projector, the plug signal and a message. It starts hidden. show() sets the
 * text, decides from RegleTexteTelephone whether the message appears, reveals the overlay, and
 * swaps which instrument is visible and running. hide() stops both instruments first. Each call
 * sets every visibility explicitly, so the calls can repeat in any order.
 */
package com.quavolix.app.vod.player

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.ui.bobine.ZapeoBobine
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.RegleTexteTelephone
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.Viewport

/**
 * Écran "Préparation en cours" : le projecteur (ou la prise de branchement)
 * et, selon l'appareil, un court texte sous le projecteur.
 *
 * Construit en code (aucune vue nécessaire dans le XML).
 */
class PreparingSplash(activity: Activity, kit: UiKit) {

    private val projecteur = ZapeoBobine(activity)
    /** Signal de branchement, affiché à la place du projecteur. */
    private val prise = PriseBranchement(activity)
    /**
     * White is set first, then replaced by Toon.JAUNE when AppTheme.fripon is true. The theme is
     * read only once here, so a later theme change does not restyle an existing splash.
     */
    private val message = TextView(activity).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        includeFontPadding = false
        setTypeface(typeface, Typeface.BOLD)
        kit.textPx(this, 0.030f)
        if (AppTheme.fripon) {
            // Mode Toon : texte jaune avec une ombre couleur encre.
            setTextColor(Toon.JAUNE)
            setShadowLayer(1f, 0f, kit.dp(3f).toFloat(), Toon.ENCRE)
        }
    }

    val view: FrameLayout = FrameLayout(activity).apply {
        setBackgroundColor(Color.rgb(8, 10, 16))
        // Mode Toon : fond cartoon.
        if (AppTheme.fripon) background = Toon.fond()
        // A clickable view consumes touches, so while the overlay is visible it keeps them from
        // reaching the views beneath it.
        isClickable = true
        visibility = View.GONE
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(projecteur, LinearLayout.LayoutParams(kit.vh(0.50f), kit.vh(0.50f)))
            // The plug area keeps a 5:3 shape, since 0.372 / 0.62 = 0.6.
            val priseLp = LinearLayout.LayoutParams(kit.vh(0.62f), kit.vh(0.372f)).apply {
                topMargin = kit.vh(0.014f); bottomMargin = kit.vh(0.014f)
            }
            // Both instruments always sit in the column. A GONE child and its margins take no
            // space, so only the visible one shapes the column's height.
            addView(prise, priseLp)
            val msgLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            msgLp.topMargin = kit.vh(0.03f)
            addView(message, msgLp)
        }
        addView(col, FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun isShowing(): Boolean = view.visibility == View.VISIBLE

    /** [branchement] : affiche la prise de branchement au lieu du projecteur. */
    fun show(text: String, branchement: Boolean = false) {
        message.text = text
        // Texte sous le projecteur selon la règle téléphone.
        message.visibility = if (RegleTexteTelephone.texteSousProjecteur(Viewport.telephone)) View.VISIBLE else View.GONE
        view.visibility = View.VISIBLE
        // Les deux instruments sont dans la vue ; on alterne leur visibilité.
        projecteur.visibility = if (branchement) View.GONE else View.VISIBLE
        prise.visibility = if (branchement) View.VISIBLE else View.GONE
        // The instrument not chosen is stopped before the chosen one starts.
        if (branchement) { projecteur.arreter(); prise.demarrer() } else { prise.arreter(); projecteur.demarrer() }
    }

    fun hide() {
        projecteur.arreter()
        prise.arreter()
        view.visibility = View.GONE
    }
}
