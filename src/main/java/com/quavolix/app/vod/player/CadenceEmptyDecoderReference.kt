/*
 * Wraps CadenceAffichage.decodeurVide as a no-argument () -> Unit bound to the given player;
 * invoke casts the receiver before calling.
 */
package com.quavolix.app.vod.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CadenceEmptyDecoderReference(player: Any) :
    FunctionReferenceImpl(
    0,
    player,
    CadenceAffichage::class.java,
    "decodeurVide",
    "decodeurVide()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as CadenceAffichage).decodeurVide()
    }
}
