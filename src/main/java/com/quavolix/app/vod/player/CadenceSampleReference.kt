/*
 * Wraps CadenceAffichage.echantillon as a (Long) -> Unit bound to the given player, forwarding
 * each Long value to it.
 */
package com.quavolix.app.vod.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CadenceSampleReference(player: Any) : FunctionReferenceImpl(
    1,
    player,
    CadenceAffichage::class.java,
    "echantillon",
    "echantillon(J)V",
    0,
), (Long) -> Any? {
    override fun invoke(p1: Long) {
        (receiver as CadenceAffichage).echantillon(p1)
    }
}
