/*
 * Carries an id, two booleans and two ints across a Parcel, writing them as five numbered fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of an id, two flags and two int values.
 */
public final class ParcelableFlags
	extends ResultBase {
	public static final Parcelable.Creator<ParcelableFlags> CREATOR = new ParcelCreator((byte) 3);
	public final int minValue;
	public final int maxValue;
	public final boolean flagA;
	public final boolean flagB;
	public final int id;

	public ParcelableFlags(int id, boolean flagA, boolean flagB, int minValue, int maxValue) {
		this.id = id;
		this.flagA = flagA;
		this.flagB = flagB;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// beginObject returns the start position that finishObject needs to close the object;
		// between them each field gets a header with its number, 1 to 5, and size 4 before its
		// value.
		int start = Assertions.beginObject(parcel, 20293);
		Assertions.writeHeader(parcel, 1, 4);
		parcel.writeInt(this.id);
		Assertions.writeHeader(parcel, 2, 4);
		// Booleans are written as ints, 1 for true and 0 for false.
		parcel.writeInt(this.flagA ? 1 : 0);
		Assertions.writeHeader(parcel, 3, 4);
		parcel.writeInt(this.flagB ? 1 : 0);
		Assertions.writeHeader(parcel, 4, 4);
		parcel.writeInt(this.minValue);
		Assertions.writeHeader(parcel, 5, 4);
		parcel.writeInt(this.maxValue);
		Assertions.finishObject(parcel, start);
	}
}
