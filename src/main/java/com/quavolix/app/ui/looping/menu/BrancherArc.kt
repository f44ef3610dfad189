/*
 * Kotlin entry point to BrancherArcKt.construireArc, the Looping arc built for the app menu.
 */
@file:JvmName("BrancherArc")

package com.quavolix.app.ui.looping.menu

import android.view.View
import com.quavolix.app.ui.menu.AppMenu

/** Construit l'arc du Looping pour le menu, et l'y range. */
fun construireArc(menu: AppMenu): View = BrancherArcKt.construireArc(menu)
