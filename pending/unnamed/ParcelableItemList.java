/*
 * Holds a version number and a list of items that can be written to a Parcel as one object with
 * two numbered fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ParcelableItemList extends ResultBase {

    /**
     * The creator is a shared ParcelCreator selected by its byte argument, and it rebuilds
     * instances from the written form.
     */
    public static final Parcelable.Creator<ParcelableItemList> CREATOR = new ParcelCreator((byte) 19);
    public final int version;
    public List items;

    public ParcelableItemList(int i, List list) {
        this.version = i;
        this.items = list;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // The position returned here is handed to finishObject once both fields are written, so
        // the object header can be completed; field 1 is the int written right after its header,
        // and field 2 is the list.
        int headerStart = Assertions.beginObject(parcel, 20293);
        Assertions.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.version);
        Assertions.writeList(parcel, 2, this.items);
        Assertions.finishObject(parcel, headerStart);
    }
}
