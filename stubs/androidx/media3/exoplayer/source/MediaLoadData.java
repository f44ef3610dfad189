// Stand-in for media3's MediaLoadData, which no registry here serves: what a load was for.
package androidx.media3.exoplayer.source;

import androidx.media3.common.Format;

public final class MediaLoadData {
    public final int dataType;
    public final int trackType;
    public final Format trackFormat;

    public MediaLoadData(int dataType, int trackType, Format trackFormat) {
        this.dataType = dataType;
        this.trackType = trackType;
        this.trackFormat = trackFormat;
    }
}
