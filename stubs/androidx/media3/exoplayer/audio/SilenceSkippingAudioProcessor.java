// Stand-in for media3's SilenceSkippingAudioProcessor, which no registry here serves: whether silences
// are skipped and how many frames were skipped. It passes the sound through unchanged.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.BaseAudioProcessor;
import java.nio.ByteBuffer;

public final class SilenceSkippingAudioProcessor extends BaseAudioProcessor {
    public boolean enabled;
    public long skippedFrames;

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        return enabled ? inputAudioFormat : AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        replaceOutputBuffer(inputBuffer.remaining()).put(inputBuffer).flip();
    }
}
