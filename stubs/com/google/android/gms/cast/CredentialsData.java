/*
 * Stand-in for the Google Cast CredentialsData (play-services-cast is not served here).
 */
package com.google.android.gms.cast;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** The credentials data of a Cast launch (LaunchOptions.extras); the app sets none, so it carries nothing to the Parcel. */
public final class CredentialsData extends AbstractSafeParcelable {
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
