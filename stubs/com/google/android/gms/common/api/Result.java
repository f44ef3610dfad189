/*
 * Stand-in for the Google Play services Result (play-services-base is not served here): anything
 * that carries a Status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
