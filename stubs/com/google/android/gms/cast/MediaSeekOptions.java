/*
 * Stand-in for the Google Cast MediaSeekOptions (play-services-cast is not served here): the
 * position (ms) a seek goes to.
 */
package com.google.android.gms.cast;

public final class MediaSeekOptions {
    public final long position;

    public MediaSeekOptions(long position) {
        this.position = position;
    }
}
