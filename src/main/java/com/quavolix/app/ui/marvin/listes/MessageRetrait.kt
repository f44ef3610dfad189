/*
 * Shows a frame with a removal message and a cancel label, hidden until montrer is called. The
 * same cacher task hides it, either when the delay ends or when fermer runs, and it also forgets
 * the cancel action. A click anywhere on the frame runs the stored action but does not hide the
 * frame, so the caller calls fermer. The view must be attached with poser before it can appear.
 */
package com.quavolix.app.ui.marvin.listes

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues

/**
 * Le cadre « X retiré » superposé à l'écran, ancré en bas à droite, avec un bouton pour
 * annuler le retrait. Il se cache de lui-même après le délai donné à [montrer].
 */
class MessageRetrait(private val vues: MarvinVues) {

    private val texte: TextView = vues.texte(24, MarvinCouleurs.texte, true)
    private val annuler: TextView = vues.texte(24, MarvinCouleurs.choixTexte, true).apply {
        text = Tr.t("Annuler")
        background = vues.fond(MarvinCouleurs.choixFond, 20)
        setPadding(vues.px(18), vues.px(8), vues.px(18), vues.px(8))
    }
    /**
     * Set by montrer and cleared by cacher, so a click after the frame hides does nothing.
     */
    private var surAnnuler: (() -> Unit)? = null

    /**
     * Uses view, which is declared further down; this is safe because the task only runs after
     * construction, from fermer or a posted delay.
     */
    private val cacher = Runnable {
        view.visibility = View.GONE
        surAnnuler = null
    }

    fun fermer() {
        // Drops the pending delayed run first, so cacher does not run a second time later.
        view.removeCallbacks(cacher)
        cacher.run()
    }

    /**
     * @param label le libellé de ce qui vient d'être retiré, tel qu'il peut être lu
     * @param dureeMs combien de temps le cadre reste visible sans nouvelle action
     * @param surAnnuler ce qu'il faut faire si on choisit d'annuler plutôt que d'attendre
     *  la disparition
     */
    fun montrer(label: String, dureeMs: Long, surAnnuler: () -> Unit) {
        this.surAnnuler = surAnnuler
        texte.text = Tr.f("« %1\$s » retiré", label)
        view.visibility = View.VISIBLE
        // Cancelling before posting restarts the delay. For example, montrer with 5000 ms and then
        // again 2000 ms later hides the frame at 7000 ms, not at 5000.
        view.removeCallbacks(cacher)
        view.postDelayed(cacher, dureeMs)
    }

    fun visible(): Boolean = view.visibility == View.VISIBLE

    val view: LinearLayout = LinearLayout(vues.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = vues.fond(MarvinCouleurs.caseHaute, 30, MarvinCouleurs.trait, 2)
        setPadding(vues.px(28), vues.px(14), vues.px(14), vues.px(14))
        elevation = vues.px(16).toFloat()
        visibility = View.GONE
        addView(texte)
        addView(annuler, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = vues.px(20) })
        // The listener is on the whole frame, not only on the cancel label.
        setOnClickListener { surAnnuler?.invoke() }
    }

    /** À accrocher au cadre propre de l'écran appelant, en bas à droite. */
    fun poser(layout: FrameLayout) {
        layout.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.BOTTOM,
        ).apply { bottomMargin = vues.px(24) })
    }
}
