/*
 * The options a remote Cast call sends with its arguments (MediaUtil.createDefault): the settings
 * and the enabled flag. No Cast service reads them here, so it writes an empty object to the
 * Parcel and a settings object read back is the default one.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ParcelableSettings extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableSettings> CREATOR = new Parcelable.Creator<ParcelableSettings>() {
        @Override
        public ParcelableSettings createFromParcel(Parcel parcel) {
            return MediaUtil.createDefault();
        }

        @Override
        public ParcelableSettings[] newArray(int size) {
            return new ParcelableSettings[size];
        }
    };

    public final SettingsParams settings;
    public boolean enabled;

    public ParcelableSettings(SettingsParams settings, boolean enabled) {
        this.settings = settings;
        this.enabled = enabled;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
