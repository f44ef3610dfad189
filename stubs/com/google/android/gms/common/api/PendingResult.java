/*
 * Stand-in for the Google Play services PendingResult (play-services-base is not served here): a
 * call whose result comes later, to a callback.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
