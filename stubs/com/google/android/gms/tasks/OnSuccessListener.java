/*
 * Stand-in for the Google Play services OnSuccessListener (play-services-tasks is not served here):
 * told of a task's result.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
