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
        val ui = UiKit(activity)
        for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
            val button = dialog.getButton(which) ?: continue
            button.isAllCaps = false
            button.isFocusable = true
            button.background = ui.focusableButtonBackground()
            button.setTextColor(ui.highlightTextColor())
            ui.textPx(button, 0.02f)
        }
    }
}
