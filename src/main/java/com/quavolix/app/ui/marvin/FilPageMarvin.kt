/*
 * Kotlin entry points to FilPageMarvinKt: the page worker and the hand-off of a block to it, as a
 * plain call or on the executor.
 */
@file:JvmName("FilPageMarvin")

package com.quavolix.app.ui.marvin

import java.util.concurrent.ExecutorService

/** Un fil de travail unique pour une page. */
fun filPageMarvin(): ExecutorService = FilPageMarvinKt.filPageMarvin()

/** Confie bloc au fil ; rien ne se passe si le fil est arrêté. */
fun lancerSurFil(fil: ExecutorService, bloc: () -> Unit) {
    FilPageMarvinKt.lancerSurFil(fil) { bloc() }
}

@JvmName("lancerSurFilDe")
fun ExecutorService.lancerSurFil(bloc: () -> Unit) = lancerSurFil(this, bloc)
