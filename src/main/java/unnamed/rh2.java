package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcel creator of the Cast option objects, chosen by kind (10: LaunchOptions). No Cast service reads or sends
 * them here, so a LaunchOptions read back is the default one.
 */
public final class rh2 implements Parcelable.Creator<LaunchOptions> {
    private final byte kind;

    public rh2(byte kind) {
        this.kind = kind;
    }

    @Override
    public LaunchOptions createFromParcel(Parcel parcel) {
        return new LaunchOptions();
    }

    @Override
    public LaunchOptions[] newArray(int size) {
        return new LaunchOptions[size];
    }
}
