/*
 * Chooses the platform theme of the app's dialogs from AppTheme: dark dialogs for the dark theme
 * and for Fripon, light ones otherwise. apply runs after AppTheme.load, before any dialog opens.
 */
package com.quavolix.app.ui.common

import android.app.Activity

object DialogTheme {
    var theme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        private set

    fun apply(activity: Activity) {
        theme = if (AppTheme.dark || AppTheme.fripon) {
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        } else {
            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        }
    }
}
