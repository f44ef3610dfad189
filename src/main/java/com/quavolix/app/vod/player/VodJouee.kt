/*
 * What the player is playing, for the Kotlin pages that reopen it elsewhere: the position and the
 * audio language, read by VodEnvoiTeleKt.
 */
package com.quavolix.app.vod.player

fun VodFullscreenPlayer.langueSonJouee(): String? = VodEnvoiTeleKt.langueSonJouee(this)

fun VodFullscreenPlayer.positionJouee(): Long? = VodEnvoiTeleKt.positionJouee(this)
