/*
 * Stand-in for the Google Play services OnFailureListener (play-services-tasks is not served here):
 * told of a task's failure.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
