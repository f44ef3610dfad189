/*
 * Stand-in for the Google Play services GoogleApiAvailability (play-services-base is not served
 * here): d is the shared instance, and b tells whether Play services of at least the given version
 * are there (0 yes). It answers 0, so the app goes on to start Google Cast (see CastContext).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    public static final GoogleApiAvailability d = new GoogleApiAvailability();

    public int b(Context context, int minVersion) {
        return 0;
    }
}
