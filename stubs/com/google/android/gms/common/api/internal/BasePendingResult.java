/*
 * Stand-in for the Google Play services BasePendingResult (play-services-base is not served here):
 * a call whose result comes later. setResult gives the result, which goes to the callback set with
 * g (setResultCallback) on the main thread, whichever of the two comes first; a cancels the call
 * and drops the callback.
 */
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public abstract class BasePendingResult<R extends Result> extends PendingResult<R> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private ResultCallback<? super R> callback;
    private R result;
    private boolean cancelled;

    /** Cancels the call. */
    public synchronized void a() {
        cancelled = true;
        callback = null;
    }

    /** Sets the callback told of the result, unless the call was cancelled. */
    public synchronized void g(ResultCallback<? super R> resultCallback) {
        if (cancelled) return;
        callback = resultCallback;
        deliver();
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> resultCallback) {
        g(resultCallback);
    }

    /** The result has come. */
    public final synchronized void setResult(R r) {
        if (cancelled || result != null) return;
        result = r;
        deliver();
    }

    private void deliver() {
        ResultCallback<? super R> told = callback;
        R r = result;
        if (told == null || r == null) return;
        callback = null;
        main.post(() -> told.onResult(r));
    }
}
