/*
 * Immutable value describing a live seekable window: two positions that are never below zero, plus
 * live and seekable flags. equals and hashCode use the same four fields, so equal ranges hash
 * alike. writeToParcel writes the fields into a headered parcel block, and CREATOR is the
 * Parcelable.Creator for the type.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class LiveSeekableRange extends ResultBase {
    public static final Parcelable.Creator<LiveSeekableRange> CREATOR = new SeekableRangeCreator((byte) 13);
    public final long endPosition;
    public final boolean isLive;
    public final boolean isSeekable;
    public final long startPosition;
    public static final Logger2 LOG_TAG = new Logger2("MediaLiveSeekableRange", null);

    public LiveSeekableRange(long startPosition, long endPosition, boolean isLive, boolean isSeekable) {
        // Negative positions are clamped, so a start of -5000 is stored as 0.
        this.startPosition = Math.max(startPosition, 0L);
        this.endPosition = Math.max(endPosition, 0L);
        this.isLive = isLive;
        this.isSeekable = isSeekable;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveSeekableRange)) {
            return false;
        }
        LiveSeekableRange liveSeekableRange = (LiveSeekableRange) obj;
        return this.startPosition == liveSeekableRange.startPosition && this.endPosition == liveSeekableRange.endPosition && this.isLive == liveSeekableRange.isLive && this.isSeekable == liveSeekableRange.isSeekable;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Long.valueOf(this.startPosition), Long.valueOf(this.endPosition), Boolean.valueOf(this.isLive), Boolean.valueOf(this.isSeekable)});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Each value is preceded by a header with its field number, 2 to 5, and a size matching
        // what follows: 8 for each long and 4 for each boolean written as an int. endHeader closes
        // the block opened at headerStart.
        int headerStart = Assertions.beginHeader(parcel, 20293);
        Assertions.writeHeader(parcel, 2, 8);
        parcel.writeLong(this.startPosition);
        Assertions.writeHeader(parcel, 3, 8);
        parcel.writeLong(this.endPosition);
        Assertions.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.isLive ? 1 : 0);
        Assertions.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.isSeekable ? 1 : 0);
        Assertions.endHeader(parcel, headerStart);
    }
}
