/*
 * Delays the start of playback by inserting zero bytes ahead of the first input that follows a
 * flush which VidageSon judges to be a true start. The processor is active only while the delay
 * supplier yields a positive number of milliseconds. onQueueEndOfStream, queueInput and the last
 * configured format record what happened since the previous flush. onFlush passes that record to
 * VidageSon.vraiDebut and works out the silence length. The next non-empty queueInput writes that
 * silence once. The optional counter records every flush, whether it was suspect, and every
 * silence insertion.
 */
package com.quavolix.app.equalizer;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AudioDelayProcessor extends BaseAudioProcessor {
    private final Function0 delayMs;
    private final CompteurVidagesSon compteur;
    /**
     * Bytes of silence still owed to the output; set on a true-start flush and cleared by the next
     * non-empty input.
     */
    private int silenceEnAttente;
    /**
     * These three fields describe the stream since the previous flush and are cleared or replaced
     * on every flush and reset.
     */
    private boolean finDemandee;
    private boolean donnees;
    private VidageSon.Format formatVu;

    public AudioDelayProcessor(CompteurVidagesSon compteur, Function0 delayMs) {
        this.compteur = compteur;
        this.delayMs = delayMs;
    }

    // Default-argument constructor: bit 0 of the mask leaves the counter out.
    public AudioDelayProcessor(CompteurVidagesSon compteur, Function0 delayMs, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : compteur, delayMs);
    }

    @Override
    public boolean isActive() {
        if (!super.isActive()) {
            return false;
        }
        // A failing delay supplier counts as no delay.
        int delay;
        try {
            delay = ((Number) delayMs.invoke()).intValue();
        } catch (Throwable e) {
            delay = 0;
        }
        return delay > 0;
    }

    @Override
    public long getDurationAfterProcessorApplied(long inputDuration) {
        return inputDuration;
    }

    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat input) {
        // Only encodings 2 and 4 pass through unchanged; any other encoding yields NOT_SET.
        if (input.encoding == 2 || input.encoding == 4) return input;
        return AudioProcessor.AudioFormat.NOT_SET;
    }

    @Override
    public void onFlush(AudioProcessor.StreamMetadata streamMetadata) {
        VidageSon.Format format = new VidageSon.Format(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, inputAudioFormat.encoding);
        // The decision uses the end-of-stream flag, whether data arrived, the previous and current
        // formats, and the stream position.
        boolean vraiDebut = VidageSon.INSTANCE.vraiDebut(finDemandee, donnees, formatVu, format, streamMetadata.positionOffsetUs);
        // The flags are cleared here so that the next flush judges only what happens after this
        // one.
        finDemandee = false;
        donnees = false;
        formatVu = format;
        CompteurVidagesSon compteurVidagesSon = compteur;
        if (compteurVidagesSon != null) {
            // A flush that is not a true start is counted as suspect.
            compteurVidagesSon.vidage(!vraiDebut);
        }
        if (vraiDebut) {
            // A failing delay supplier counts as no delay.
            int delay;
            try {
                delay = ((Number) delayMs.invoke()).intValue();
            } catch (Throwable e) {
                delay = 0;
            }
            // For example, 200 ms at 48000 Hz with 4 bytes per frame gives 9600 frames, which is
            // 38400 bytes. On a flush that is not a true start, any pending silence is left as it
            // was.
            silenceEnAttente = RetardSon.INSTANCE.octetsDeSilence(delay, inputAudioFormat.sampleRate, inputAudioFormat.bytesPerFrame);
        }
    }

    @Override
    public void onQueueEndOfStream() {
        finDemandee = true;
    }

    @Override
    public void onReset() {
        silenceEnAttente = 0;
        finDemandee = false;
        donnees = false;
        formatVu = null;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        int remaining = input.remaining();
        // An empty buffer neither marks data as seen nor uses up the pending silence.
        if (remaining == 0) return;
        donnees = true;
        int silence = silenceEnAttente;
        // Clearing the field before writing means the silence is inserted only once per true
        // start.
        silenceEnAttente = 0;
        if (silence > 0) {
            CompteurVidagesSon compteurVidagesSon = compteur;
            if (compteurVidagesSon != null) {
                compteurVidagesSon.silence();
            }
        }
        ByteBuffer buffer = replaceOutputBuffer(remaining + silence);
        if (silence > 0) {
            // A new byte array is zero-filled, and zero bits mean silence in both 16-bit and float
            // PCM.
            buffer.put(new byte[silence]);
        }
        buffer.put(input);
        ((Buffer) buffer).flip();
    }
}
