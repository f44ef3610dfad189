/*
 * Stand-in for the Google Play services ResultCallback (play-services-base is not served here):
 * told of the result of a pending call.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
