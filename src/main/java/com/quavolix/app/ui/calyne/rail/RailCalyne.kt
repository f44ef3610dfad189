/*
 * Kotlin entry points to RailCalyneKt, the painters of the Calyne rail called by the app menu.
 */
@file:JvmName("RailCalyne")

package com.quavolix.app.ui.calyne.rail

import com.quavolix.app.ui.menu.AppMenu

/** Le compteur des messages non lus sur la rubrique Messages du rail. */
fun pastilleRailCalyne(menu: AppMenu, nombre: Int) = RailCalyneKt.pastilleRailCalyne(menu, nombre)

/** Repeint la capsule de verre sous la rubrique active. */
fun peindreCapsuleCalyne(menu: AppMenu) {
    RailCalyneKt.peindreCapsuleCalyne(menu)
}

/** Repeint le bouton Quitter du rail. */
fun peindreQuitterCalyne(menu: AppMenu) {
    RailCalyneKt.peindreQuitterCalyne(menu)
}

/** Repeint toutes les rubriques du rail. */
fun peindreRubriquesCalyne(menu: AppMenu) = RailCalyneKt.peindreRubriquesCalyne(menu)
