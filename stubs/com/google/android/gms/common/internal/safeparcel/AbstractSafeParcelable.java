/*
 * Stand-in for play-services-basement's AbstractSafeParcelable (not served here).
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

/** A Play services object that writes itself to a Parcel (LaunchOptions, CredentialsData); none has file descriptors. */
public abstract class AbstractSafeParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
