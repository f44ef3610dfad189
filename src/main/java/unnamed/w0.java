package unnamed;

import android.os.Parcelable;

/** A Play services object that writes itself to a Parcel (LaunchOptions, nt); none has file descriptors. */
public abstract class w0 implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
