/*
 * Stand-in for the Google Play services Status (play-services-base is not served here): the outcome
 * of a call, a success when its code is 0 or less. RESULT_SUCCESS is a success and
 * RESULT_INTERNAL_ERROR a failure.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status RESULT_SUCCESS = new Status(0);
    public static final Status RESULT_INTERNAL_ERROR = new Status(8);

    public final int statusCode;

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
