// Stand-in for media3's DefaultExtractorsFactory, which no registry here serves: the settings of the
// extractors that read a film's container. The stand-in player reads no container: it only keeps them.
package androidx.media3.extractor;

public class DefaultExtractorsFactory {
    private boolean constantBitrateSeekingEnabled;
    private int mp4Flags;
    private int tsFlags;

    public synchronized DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        constantBitrateSeekingEnabled = enabled;
        return this;
    }

    public synchronized DefaultExtractorsFactory setMp4ExtractorFlags(int flags) {
        mp4Flags = flags;
        return this;
    }

    public synchronized DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        tsFlags = flags;
        return this;
    }
}
