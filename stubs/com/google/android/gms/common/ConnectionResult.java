/*
 * Stand-in for the Google Play services ConnectionResult (play-services-base is not served here):
 * the outcome of binding to a Play service, with its code, an optional resolution and a message.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public static final ConnectionResult SUCCESS = new ConnectionResult(0, null, null);

    public final int statusCode;
    public final PendingIntent resolution;
    public final String message;

    public ConnectionResult(int statusCode, PendingIntent resolution, String message) {
        this.statusCode = statusCode;
        this.resolution = resolution;
        this.message = message;
    }
}
