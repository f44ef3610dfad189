/*
 * Wraps a DefaultAudioSink.DefaultAudioProcessorChain built from a copy of the given processors and keeps the
 * CorrectionSon found among them, if any. Playback parameters, the silence flag and the media
 * duration all go to the base chain. The skipped-frame count adds the frames the correction
 * removed to those the silence stage skipped, so a caller sees both as one total.
 */
package com.quavolix.app.synchroimageson;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessorChain;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import androidx.media3.common.PlaybackParameters;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.CollectionUtils;

/**
 * {@link AudioProcessorChain} par-dessus la chaîne silence par défaut, plus les corrections voulues devant elle.
 */
public final class ChaineSon implements AudioProcessorChain {
    @NotNull
    private final DefaultAudioSink.DefaultAudioProcessorChain base;
    @Nullable
    private final CorrectionSon correction;

    public ChaineSon(@NotNull AudioProcessor[] preprocesseurs) {
        super();
        preprocesseurs.getClass();
        // The base chain gets its own copy of the array, so later writes to the caller's array do
        // not reach it.
        this.base = new DefaultAudioSink.DefaultAudioProcessorChain(Arrays.copyOf(preprocesseurs, preprocesseurs.length));
        ArrayList matches = new ArrayList();

        for (Object element : preprocesseurs) {
            if (element instanceof CorrectionSon) {
                matches.add(element);
            }
        }

        // Only elements that are CorrectionSon instances are candidates. The field may be null,
        // and every use below checks for that.
        this.correction = (CorrectionSon) CollectionUtils.first(matches);
    }

    @Override
    @NotNull
    public PlaybackParameters applyPlaybackParameters(@NotNull PlaybackParameters parametres) {
        parametres.getClass();
        this.base.applyPlaybackParameters(parametres);
        return parametres;
    }

    @Override
    public boolean applySkipSilenceEnabled(boolean actif) {
        // Writes the flag straight into the base chain's silence stage and echoes it back.
        this.base.silence.enabled = actif;
        return actif;
    }

    @Override
    @NotNull
    public AudioProcessor[] getAudioProcessors() {
        return this.base.processors;
    }

    @Override
    public long getMediaDuration(long dureePositionneeUs) {
        CorrectionSon correction = this.correction;
        if (correction != null) {
            // Clears the correction's carried-over count before the base chain answers, so frames
            // removed in earlier flush cycles stop counting in getSkippedOutputFrameCount.
            correction.pointDeRepriseActif();
        }

        return this.base.getMediaDuration(dureePositionneeUs);
    }

    @Override
    public long getSkippedOutputFrameCount() {
        long sautees = this.base.silence.skippedFrames;
        CorrectionSon correction = this.correction;
        long total = sautees;
        if (correction != null) {
            // Example: 300 frames skipped as silence plus 480 removed by the correction gives 780.
            total = sautees + correction.tramesSautees();
        }

        return total;
    }
}
