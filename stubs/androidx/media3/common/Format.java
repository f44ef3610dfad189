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
    public List<byte[]> initializationData = Collections.emptyList();
    public ColorInfo colorInfo;
}
