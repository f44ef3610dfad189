/*
 * Keeps a held remote key usable. shouldDrop lets through every first press and drops repeats
 * that come closer together than REPEAT_GAP_MS, so a list moves at a pace the screen can draw.
 * settle defers heavier work (details, previews) until keys pause: each call replaces the work
 * still waiting under the same key, so only the last one runs, SETTLE_MS after the last key.
 */
package com.quavolix.app.ui.common

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

object KeyRepeat {
    private const val REPEAT_GAP_MS = 70L
    private const val SETTLE_MS = 140L
    private val handler = Handler(Looper.getMainLooper())
    private val waiting = HashMap<Any, Runnable>()
    private var lastRepeatAt = 0L

    fun shouldDrop(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount == 0) return false
        val now = SystemClock.uptimeMillis()
        if (now - lastRepeatAt < REPEAT_GAP_MS) return true
        lastRepeatAt = now
        return false
    }

    fun settle(key: Any, action: () -> Any?) {
        cancel(key)
        val task = Runnable {
            waiting.remove(key)
            action()
        }
        waiting[key] = task
        handler.postDelayed(task, SETTLE_MS)
    }

    fun cancel(key: Any) {
        waiting.remove(key)?.let { handler.removeCallbacks(it) }
    }
}
