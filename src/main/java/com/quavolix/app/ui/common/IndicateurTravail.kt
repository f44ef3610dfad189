/*
 * Shows a small strip with a spinner and a message; it starts hidden and is revealed by enCours
 * with the spinner or by fini without it. After fini, one Runnable posted on a main-looper Handler
 * hides the strip again. Every entry point first cancels that Runnable, so a hide still pending
 * from an earlier fini never blanks a newer message. Call it from the main thread, since it
 * changes views directly, and call avecTitre at most once, since a view can have only one parent.
 */
package com.quavolix.app.ui.common

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Petit indicateur « opération en cours ».
 *
 *   annonce.enCours("Préparation des photos…")   → roue + message
 *   annonce.fini("3 photos trouvées.")            → message seul, auto-masqué après DUREE_MESSAGE_MS
 *   annonce.cacher()
 *
 * Placement : [avecTitre] (titre · roue · compteur) si l'écran a une ligne d'en-tête, sinon [view] seul.
 */
class IndicateurTravail(
    activity: Activity,
    kit: UiKit,
    textColor: Int,
    textSizeRatio: Float = 0.015f,
) {
    private val roue = ProgressBar(activity, null, android.R.attr.progressBarStyleSmall).apply { isIndeterminate = true }
    private val texte = TextView(activity).apply {
        setTextColor(textColor)
        kit.textPx(this, textSizeRatio)
        includeFontPadding = false
        setPadding(kit.vw(0.006f), 0, 0, 0)
    }
    /** Le conteneur à placer dans l'UI (à droite du titre, ou en surimpression). Invisible tant qu'inactif. */
    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        visibility = View.GONE
        val cote = kit.vh(0.026f)
        addView(roue, LinearLayout.LayoutParams(cote, cote))
        addView(texte, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread, where view changes are
     * allowed.
     */
    private val poignee = Handler(Looper.getMainLooper())
    /**
     * A single instance is kept so that removeCallbacks cancels exactly the pending hide.
     */
    private val masquer = Runnable { view.visibility = View.GONE }

    /** Place [view] à droite de [titre] sur une même ligne (l'indicateur n'occupe l'espace que quand il s'affiche). */
    fun avecTitre(titre: View): LinearLayout =
        LinearLayout(titre.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(titre)
            // The margin is 1/80 of the screen width, for example 24 px on a 1920 px screen. While
            // the view is GONE, it and its margin take no room.
            addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = titre.resources.displayMetrics.widthPixels / 80 })
        }

    /** Une opération longue démarre (la roue tourne). */
    fun enCours(message: String) {
        // Without this, a hide posted by an earlier fini would hide this running message when its
        // delay ran out.
        poignee.removeCallbacks(masquer)
        texte.text = message
        roue.visibility = View.VISIBLE
        view.visibility = View.VISIBLE
    }

    /** Annonce le résultat, sans roue, et efface le message après [dureeMs]. */
    fun fini(message: String, dureeMs: Long = DUREE_MESSAGE_MS) {
        poignee.removeCallbacks(masquer)
        texte.text = message
        roue.visibility = View.GONE
        view.visibility = View.VISIBLE
        // With the default delay, the strip disappears 3.5 s after this call unless a later call
        // cancels the hide first.
        poignee.postDelayed(masquer, dureeMs)
    }

    fun cacher() {
        poignee.removeCallbacks(masquer)
        view.visibility = View.GONE
    }

    companion object {
        /** Durée d'affichage des messages courts (annonce, compteur) avant effacement. */
        const val DUREE_MESSAGE_MS = 3_500L
    }
}
