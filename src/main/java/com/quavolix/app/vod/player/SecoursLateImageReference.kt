/*
 * Wraps CompteursImages.afficheeEnRetard as a bound (Long) -> Unit; a receiver that is not a
 * CompteursImages makes invoke throw ClassCastException.
 */
package com.quavolix.app.vod.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SecoursLateImageReference(player: Any) :
    FunctionReferenceImpl(
    1,
    player,
    CompteursImages::class.java,
    "afficheeEnRetard",
    "afficheeEnRetard(J)V",
    0,
), (Long) -> Any? {
    override fun invoke(p1: Long) {
        (receiver as CompteursImages).afficheeEnRetard(p1)
    }
}
