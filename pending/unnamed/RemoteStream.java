/*
 * Chunk source for one remote stream whose init range comes from the segment's offset and length;
 * it never reports a cache key.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;

public final class RemoteStream extends BaseChunkSource {
    public final ByteRange initRange;
    public final TaggedHolder indexHolder;

    @Override
    public final String getCacheKey() {
        return null;
    }

    @Override
    public final ByteRange getInitRange() {
        return this.initRange;
    }

    @Override
    public final TimeArithmetic getIndex() {
        return this.indexHolder;
    }

    public RemoteStream(Format2 format, ImmutableList sources, SegmentInfo segment, ArrayList mediaFormats) {
        super(format, sources, segment, mediaFormats);
        Uri.parse(((SourceRef) sources.get(0)).url);
        long length = segment.length;
        // A length of zero or less leaves initRange null, and only then is the index holder
        // created, so exactly one of the two fields is non-null.
        this.initRange = length <= 0L ? null : new ByteRange(null, segment.offset, length);
        // without an init range the whole resource serves as the index
        this.indexHolder = this.initRange == null ? new TaggedHolder(new ByteRange(null, 0L, -1L), (byte) 14) : null;
    }
}
