/*
 * Stand-in for a Google Play services internal class (play-services-cast is not served here): the
 * failure a future holds when its task threw; a is the throwable.
 */
package com.google.android.gms.internal.cast;

public final class b {
    public final Throwable a;

    public b(Throwable failure) {
        this.a = failure;
    }
}
