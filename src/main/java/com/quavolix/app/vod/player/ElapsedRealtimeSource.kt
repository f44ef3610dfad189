/*
 * Unbound singleton () -> Long returning SystemClock.elapsedRealtime, the milliseconds since boot,
 * with its name and JVM signature recorded.
 */
package com.quavolix.app.vod.player

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ElapsedRealtimeSource : FunctionReferenceImpl(
    0,
    SystemClock::class.java,
    "elapsedRealtime",
    "elapsedRealtime()J",
    0,
), () -> Any? {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
