/*
 * Audio processor that downmixes 6- or 8-channel PCM to stereo through MelangeStereo. It does this
 * only while tunneled output is on, as set by AudioSinkWrapper, and ampli is false. Otherwise
 * onConfigure returns NOT_SET and queueInput copies its input through unchanged. enService reports
 * whether the last configuration turned the downmix on.
 */
package com.quavolix.app.equalizer;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;


public final class StereoPourTunnel extends BaseAudioProcessor {
    private volatile boolean ampli;
    private volatile boolean enService;
    private int canaux;
    private volatile boolean sortieTunnel;

    public final boolean getAmpli() {
        return ampli;
    }

    @Override
    public long getDurationAfterProcessorApplied(long inputDurationUs) {
        return inputDurationUs;
    }

    public final boolean getEnService() {
        return enService;
    }

    public final boolean getSortieTunnel() {
        return sortieTunnel;
    }

    public final void setSortieTunnel(boolean sortieTunnel) {
        this.sortieTunnel = sortieTunnel;
    }

    @Override
    public AudioProcessor.AudioFormat onConfigure(final AudioProcessor.AudioFormat inputAudioFormat) {
        boolean actif = sortieTunnel && !ampli;
        // Both fields are cleared first, so any early return leaves the downmix off.
        enService = false;
        canaux = 0;
        if (!actif) return AudioProcessor.AudioFormat.NOT_SET;
        if (inputAudioFormat.encoding != 2 && inputAudioFormat.encoding != 4) return AudioProcessor.AudioFormat.NOT_SET;
        if (!MelangeStereo.INSTANCE.saitMelanger(inputAudioFormat.channelCount)) return AudioProcessor.AudioFormat.NOT_SET;
        canaux = inputAudioFormat.channelCount;
        enService = true;
        // The output keeps the input's rate and encoding but has 2 channels.
        return new AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, 2, inputAudioFormat.encoding);
    }

    @Override
    public void onReset() {
        enService = false;
        canaux = 0;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        // With no channel count configured, the input is copied through unchanged.
        if (canaux <= 0) {
            ByteBuffer buffer2 = replaceOutputBuffer(inputBuffer.remaining());
            buffer2.put(inputBuffer);
            ((Buffer) buffer2).flip();
            return;
        }
        // Native byte order is used when reading samples with getShort and getFloat.
        inputBuffer.order(ByteOrder.nativeOrder());
        boolean flottant = inputAudioFormat.encoding == 4;
        int line = canaux * (flottant ? 4 : 2);
        // Any trailing partial frame is dropped, because the input is later marked fully consumed.
        // For example, 100 bytes of 6-channel 16-bit audio hold 8 frames of 12 bytes, which gives
        // 32 output bytes and drops 4 bytes.
        int frames = inputBuffer.remaining() / line;
        ByteBuffer buffer3 = replaceOutputBuffer(frames * 2 * (flottant ? 4 : 2));
        float[] echantillons = new float[canaux];
        float[] quark = new float[2];
        for (int xr = 0; xr < frames; xr++) {
            for (int xs = 0; xs < canaux; xs++) {
                // 16-bit samples are divided by 32768, which maps them into the range −1 to just
                // under 1.
                echantillons[xs] = flottant ? inputBuffer.getFloat() : inputBuffer.getShort() / 32768.0f;
            }
            MelangeStereo.INSTANCE.melanger(echantillons, quark);
            if (flottant) {
                buffer3.putFloat(quark[0]);
                buffer3.putFloat(quark[1]);
            } else {
                buffer3.putShort(MelangeStereo.INSTANCE.versCourt(quark[0]));
                buffer3.putShort(MelangeStereo.INSTANCE.versCourt(quark[1]));
            }
        }
        ((Buffer) inputBuffer).position(inputBuffer.limit());
        ((Buffer) buffer3).flip();
    }
}
