// Stand-in for media3's Format, which no registry here serves: the description of one track.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Format {
    public static final int NO_VALUE = -1;

    public String id;
    public String label;
    public String language;
    public String sampleMimeType;
    public String containerMimeType;
    public String codecs;
    public int bitrate = NO_VALUE;
    public int width = NO_VALUE;
    public int height = NO_VALUE;
    public float frameRate = NO_VALUE;
    public int channelCount = NO_VALUE;
    public int sampleRate = NO_VALUE;
    public int pcmEncoding = NO_VALUE;
    public List<byte[]> initializationData = Collections.emptyList();
    public ColorInfo colorInfo;
    public int selectionFlags;
    public int maxInputSize = NO_VALUE;

    /** Builds a Format field by field. */
    public static final class Builder {
        private final Format format = new Format();

        public Builder setSampleMimeType(String sampleMimeType) {
            format.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            format.sampleRate = sampleRate;
            return this;
        }

        public Builder setChannelCount(int channelCount) {
            format.channelCount = channelCount;
            return this;
        }

        public Builder setAverageBitrate(int averageBitrate) {
            format.bitrate = averageBitrate;
            return this;
        }

        public Builder setInitializationData(List<byte[]> initializationData) {
            format.initializationData = initializationData;
            return this;
        }

        public Builder setLanguage(String language) {
            format.language = language;
            return this;
        }

        /**
         * This stub returns the builder's single Format rather than a new one, so every build()
         * gives the same object and later setters change it; media3 builds a new, immutable Format
         * on each call.
         */
        public Format build() {
            return format;
        }
    }
}
