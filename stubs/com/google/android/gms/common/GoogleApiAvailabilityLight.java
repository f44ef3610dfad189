/*
 * Stand-in for the Google Play services GoogleApiAvailabilityLight (play-services-basement is not
 * served here): a, the Play services version the app asks for.
 */
package com.google.android.gms.common;

public class GoogleApiAvailabilityLight {
    public static final int a = 12451000;
}
