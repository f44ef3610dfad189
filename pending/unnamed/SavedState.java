/*
 * Parcelable snapshot of two positions, a span array, an extras array, three flags and a list.
 * writeToParcel writes these in a fixed order, and CREATOR must read them back in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class SavedState implements Parcelable {
    public int startIndex;
    public int count;
    public int spanCount;
    public int[] spans;
    public int extraCount;
    public int[] extras;
    public boolean isSelected;
    public boolean isLocked;
    public boolean isPinned;
    public ArrayList items;
    public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreator((byte)17);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.startIndex);
        parcel.writeInt(this.count);
        parcel.writeInt(this.spanCount);
        // The span array is written only when spanCount is positive, so a reader must read the
        // count first to know whether an array follows; the same holds for extras below.
        if (this.spanCount > 0) {
            parcel.writeIntArray(this.spans);
        }

        parcel.writeInt(this.extraCount);
        if (this.extraCount > 0) {
            parcel.writeIntArray(this.extras);
        }

        // Booleans are written as ints, 1 for true and 0 for false.
        parcel.writeInt(this.isSelected ? 1 : 0);
        parcel.writeInt(this.isLocked ? 1 : 0);
        parcel.writeInt(this.isPinned ? 1 : 0);
        parcel.writeList(this.items);
    }
}
