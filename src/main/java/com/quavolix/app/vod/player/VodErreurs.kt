/*
 * Retry after a failed playback: the play button of a failed screen lands here. The resume layer
 * (surReessai) decides first; without it the film is reopened where it failed.
 */
package com.quavolix.app.vod.player

fun VodFullscreenPlayer.retryAfterFailure() {
    val url = lastUrl ?: return
    if (surReessai?.invoke() == true) return
    failed = false
    showSplash(isSeries())
    engine.play(url, failedPositionMs)
}
