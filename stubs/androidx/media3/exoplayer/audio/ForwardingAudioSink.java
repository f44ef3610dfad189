// Stand-in for media3's ForwardingAudioSink, which no registry here serves: hands every call on to the
// wrapped sink.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;

public class ForwardingAudioSink implements AudioSink {
    private final AudioSink sink;

    public ForwardingAudioSink(AudioSink sink) {
        this.sink = sink;
    }

    @Override
    public boolean supportsFormat(Format format) {
        return sink.supportsFormat(format);
    }

    @Override
    public int getFormatSupport(Format format) {
        return sink.getFormatSupport(format);
    }

    @Override
    public void enableTunnelingV21() {
        sink.enableTunnelingV21();
    }

    @Override
    public void disableTunneling() {
        sink.disableTunneling();
    }
}
