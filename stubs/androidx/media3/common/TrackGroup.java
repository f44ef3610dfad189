// Stand-in for media3's TrackGroup, which no registry here serves: the formats of one group of tracks
// that carry the same content.
package androidx.media3.common;

public final class TrackGroup {
    public final String id;
    public final int length;
    public final int type;
    public final Format[] formats;

    public TrackGroup(String id, int type, Format... formats) {
        this.id = id;
        this.type = type;
        this.length = formats.length;
        this.formats = formats;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
