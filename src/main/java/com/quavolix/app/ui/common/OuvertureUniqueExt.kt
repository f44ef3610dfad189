/*
 * Kotlin forms of OuvertureUniqueKt.showUnique: as an extension on the dialog and as a plain call.
 * The class name starts with OuvertureUnique, so OuvertureUnique.cle skips these frames too.
 */
@file:JvmName("OuvertureUniqueExt")

package com.quavolix.app.ui.common

import android.app.Dialog

fun Dialog.showUnique() = OuvertureUniqueKt.showUnique(this)

@JvmName("showUniqueDialog")
fun showUnique(dialog: Dialog) = OuvertureUniqueKt.showUnique(dialog)
