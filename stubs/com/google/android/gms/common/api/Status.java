/*
 * Stand-in for the Google Play services Status (play-services-base is not served here): the outcome
 * of a call, a success when its code is 0 or less. p is a success and r a failure.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status p = new Status(0);
    public static final Status r = new Status(8);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
