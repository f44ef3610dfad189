/*
 * Builds and shows a modal exit prompt with a stay button and a quit button, and calls onConfirm
 * only when quit is pressed. The dialog field holds the prompt while it is up, so show refuses to
 * stack a second one. The dismiss listener clears that field and gives focus back to the view that
 * held it before. release closes any open prompt from outside.
 */
package com.quavolix.app.ui.common

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.i18n.Tr


/** Fiche de confirmation de sortie de l'application. */
class ExitConfirmation(
    private val activity: Activity,
    private val onConfirm: () -> Unit
) {

    /**
     * Non-null only between show and dismissal; the dismiss listener resets it.
     */
    private var dialog: Dialog? = null

    /** Affiche la confirmation, sauf si elle est déjà visible. */
    fun show() {
        if (dialog?.isShowing == true) return
        // Captured before the dialog takes focus, so it can be handed back on dismiss.
        val restoreFocus = activity.currentFocus
        val ui = UiKit(activity)
        val host = Dialog(activity).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.035f), ui.vh(0.03f), ui.vw(0.035f), ui.vh(0.03f))
            background = ui.roundedBackground(AppTheme.fill(Color.WHITE), 20f)
        }
        root.addView(
            TextView(activity).apply {
                text = Tr.t("Quitter quavoLix ?")
                setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
                ui.textPx(this, 0.032f)
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.vh(0.06f))
        )
        root.addView(
            TextView(activity).apply {
                text = Tr.t("La lecture sera arrêtée. Votre configuration est conservée.")
                setTextColor(AppTheme.ink(Color.rgb(83, 96, 122)))
                ui.textPx(this, 0.019f)
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.vh(0.075f))
        )
        val actions = LinearLayout(activity)
        val stayButton = ui.primaryButton(Tr.t("Continuer")) { host.dismiss() }
        val quitButton = ui.secondaryButton(Tr.t("Quitter l’application")) {
            // Dismissal comes first, so the prompt is closed and the focus restore has run before
            // onConfirm.
            host.dismiss()
            onConfirm()
        }
        stayButton.id = View.generateViewId()
        quitButton.id = View.generateViewId()
        stayButton.nextFocusRightId = quitButton.id
        quitButton.nextFocusLeftId = stayButton.id
        // Up and down point each button at itself, so the D-pad cannot move focus out of the
        // button row; left and right switch between the two buttons.
        listOf(stayButton, quitButton).forEach {
            it.nextFocusUpId = it.id
            it.nextFocusDownId = it.id
        }
        actions.addView(
            stayButton,
            LinearLayout.LayoutParams(0, ui.vh(0.07f), 1f).apply { marginEnd = ui.vw(0.012f) }
        )
        actions.addView(quitButton, LinearLayout.LayoutParams(0, ui.vh(0.07f), 1f))
        root.addView(actions)
        host.setContentView(root)
        host.setCanceledOnTouchOutside(false)
        host.setOnDismissListener {
            dialog = null
            // Focus goes back only if the earlier view is still attached to a window.
            if (restoreFocus?.isAttachedToWindow == true) restoreFocus.requestFocus()
        }
        dialog = host
        host.show()
        // Window settings come after show(); the transparent window background leaves only the
        // rounded white root visible.
        host.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        host.window?.setLayout((ui.vw(0.60f)).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Stay gets the initial focus, so pressing OK right away keeps the app open.
        stayButton.requestFocus()
    }

    fun release() {
        // Dismissing also fires the dismiss listener; dialog is reset here too, in case no prompt
        // was showing.
        dialog?.dismiss()
        dialog = null
    }
}
