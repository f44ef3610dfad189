/*
 * Stand-in for a Google Play services internal exception (play-services-basement is not served
 * here): thrown when the intent to bind a Play service cannot be made; a carries the outcome.
 */
package com.google.android.gms.common.internal;

import com.google.android.gms.common.ConnectionResult;

public class zzaf extends Exception {
    public final ConnectionResult a;

    public zzaf(ConnectionResult result) {
        this.a = result;
    }
}
