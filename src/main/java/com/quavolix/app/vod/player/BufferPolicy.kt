/*
 * Builds the player's load control: buffer durations, target bytes and no time priority on a new
 * DefaultLoadControl.Builder, then its build(). The durations come from the constants declared
 * here. The byte cap comes from targetBytes, a
 * quarter of the JVM maximum memory clamped to the 24–96 MiB range, unless light mode fixes 20 s
 * and 16 MiB.
 */
package com.quavolix.app.vod.player

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

/**
 * Bornes d'amorçage et de reprise du tampon de lecture.
 *
 * La lecture démarre dès [START_MS] de tampon et reprend après une rupture dès
 * [AFTER_STALL_MS] ; le chargement continue jusqu'à [TARGET_MS].
 */
object BufferPolicy {

    /** Préchargement minimal avant le démarrage. */
    const val START_MS = 8_000

    /** Réserve requise pour débloquer la lecture après un vidage. */
    const val AFTER_STALL_MS = 10_000

    // Plafond du tampon en octets.
    private const val MAX_BYTES = 96 * 1024 * 1024

    // Plancher du tampon en octets.
    private const val MIN_BYTES = 24 * 1024 * 1024

    /**
     * Construit le contrôle de chargement borné.
     *
     * @param memoireJvm mémoire maximale de la JVM en octets. Sert à dimensionner le tampon.
     * @param leger tampon réduit (20 s, 16 Mo) au lieu de [TARGET_MS] et de [targetBytes].
     */
    fun loadControl(
        memoireJvm: Long = Runtime.getRuntime().maxMemory(),
        leger: Boolean = false,
    ): LoadControl = DefaultLoadControl.Builder().apply {
        // Light mode replaces both TARGET_MS arguments with 20 000 ms. The start and after-stall
        // values stay the same in both modes.
        setBufferDurationsMs(if (leger) 20_000 else TARGET_MS, if (leger) 20_000 else TARGET_MS, START_MS, AFTER_STALL_MS)
        // Example: a 256 MiB JVM gives 64 MiB. A 64 MiB JVM gives 16 MiB, raised to 24. A 1 GiB
        // JVM gives 256 MiB, capped at 96.
        val octets = if (leger) 16 * 1024 * 1024 else targetBytes(memoireJvm)
        setTargetBufferBytes(octets)
        setPrioritizeTimeOverSizeThresholds(false)
    }.build()

    /** Plafond de mémoire occupée par le tampon, en octets. */
    fun targetBytes(memoireJvm: Long): Int = (memoireJvm / 4)
        .coerceIn(MIN_BYTES.toLong(), MAX_BYTES.toLong())
        .toInt()

    /** Durée de tampon visée par défaut, en millisecondes. */
    const val TARGET_MS = 60_000
}
