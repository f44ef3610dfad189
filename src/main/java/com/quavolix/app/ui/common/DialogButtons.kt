/*
 * Builds the app's alert dialogs in the theme chosen by DialogTheme. A dialog shown through the
 * builder opens through showUnique, so a second one from the same place closes the first, and its
 * buttons get the app's focusable look. style does the same for a dialog shown another way; the
 * buttons exist only once the dialog is shown.
 */
package com.quavolix.app.ui.common

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.widget.Button

object DialogButtons {
    fun builder(activity: Activity): AlertDialog.Builder =
        object : AlertDialog.Builder(activity, DialogTheme.theme) {
            override fun show(): AlertDialog {
                val dialog = create()
                dialog.showUnique()
                style(activity, dialog)
                return dialog
            }
        }

    fun style(activity: Activity, dialog: AlertDialog) {
        for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
            styleButton(activity, dialog.getButton(which) ?: continue, which == DialogInterface.BUTTON_POSITIVE)
        }
    }

    /** The positive button is drawn in the accent colour, the others in the plain text colour. */
    fun styleButton(activity: Activity, button: Button, primaire: Boolean) {
        val ui = UiKit(activity)
        button.isAllCaps = false
        button.isFocusable = true
        button.background = ui.focusableButtonBackground()
        button.setTextColor(if (primaire) ui.highlightTextColor() else AppTheme.ink(Color.rgb(69, 79, 99)))
        ui.textPx(button, 0.02f)
    }
}
