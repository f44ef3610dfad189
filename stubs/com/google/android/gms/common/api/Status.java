/*
 * Stand-in for the Google Play services Status (play-services-base is not served here): the outcome
 * of a call, a success when its code (a) is 0 or less. p is a success and r a failure.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status p = new Status(0);
    public static final Status r = new Status(8);

    public final int a;

    public Status(int statusCode) {
        this.a = statusCode;
    }

    public boolean isSuccess() {
        return a <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
