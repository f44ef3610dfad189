// Stand-in for media3's MediaMetadata, which no registry here serves: the title and other metadata of a media item. No member is read.
package androidx.media3.common;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new MediaMetadata();
}
