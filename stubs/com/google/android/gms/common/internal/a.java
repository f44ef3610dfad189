/*
 * Stand-in for a Google Play services internal class (play-services-basement is not served here):
 * a client of a bound Play service. No Play service is ever bound here, so i, the service
 * interface, is null.
 */
package com.google.android.gms.common.internal;

public abstract class a {
    public Object i() {
        return null;
    }
}
