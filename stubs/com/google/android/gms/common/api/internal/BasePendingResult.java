/*
 * Stand-in for the Google Play services BasePendingResult (play-services-base is not served here):
 * a call whose result comes later. No cast device is ever found here, so no result ever comes: g
 * keeps the callback that would be told of it, and a cancels the call and drops the callback.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public abstract class BasePendingResult<R extends Result> extends PendingResult<R> {
    private ResultCallback<? super R> callback;
    private boolean cancelled;

    /** Cancels the call. */
    public synchronized void a() {
        cancelled = true;
        callback = null;
    }

    /** Sets the callback told of the result, unless the call was cancelled. */
    public synchronized void g(ResultCallback<? super R> resultCallback) {
        if (!cancelled) callback = resultCallback;
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> resultCallback) {
        g(resultCallback);
    }
}
