package unnamed;

import android.os.Parcel;

/** The extras of a Cast launch (LaunchOptions.extras); the app sets none, so it carries nothing to the Parcel. */
public final class nt extends w0 {
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
