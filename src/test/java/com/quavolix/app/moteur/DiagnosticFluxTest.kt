package com.quavolix.app.moteur

import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.analytics.AnalyticsListener
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job: the stream diagnostic's text, whose frame rate is measured from the video decoder's counts. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticFluxTest {
    private fun instant(positionMs: Long) = AnalyticsListener.EventTime(0L, Timeline.EMPTY, 0, positionMs, positionMs, 0L)

    @Test
    fun laCadenceSeMesureDepuisLaRepriseEtDepuisUnSaut() {
        val lecteur = ExoPlayerImpl(RuntimeEnvironment.getApplication())
        val flux = DiagnosticFlux()
        val compteurs = DecoderCounters()
        lecteur.videoDecoderCounters = compteurs
        // A film resumed at 1 h: the decoder starts there, then 30 s at 25 images a second, 5 of them dropped.
        lecteur.seekTo(3_600_000)
        flux.onVideoEnabled(instant(3_600_000), compteurs)
        compteurs.renderedOutputBufferCount = 745
        compteurs.droppedBufferCount = 5
        lecteur.seekTo(3_630_000)
        val reprise = flux.texte(lecteur, "fr")
        assertTrue(reprise, "cadence 25 i/s" in reprise)
        // Back to 10 min, then 20 s more at 25 images a second, 5 more of them dropped.
        lecteur.seekTo(600_000)
        flux.onPositionDiscontinuity(instant(600_000), Player.PositionInfo(null, 3_630_000), Player.PositionInfo(null, 600_000), 1)
        compteurs.renderedOutputBufferCount += 495
        compteurs.droppedBufferCount += 5
        lecteur.seekTo(620_000)
        val saut = flux.texte(lecteur, "fr")
        assertTrue(saut, "cadence 25 i/s" in saut)
    }
}
