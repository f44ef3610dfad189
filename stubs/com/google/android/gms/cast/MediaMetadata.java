/*
 * Stand-in for the Google Cast MediaMetadata (play-services-cast is not served here): the title,
 * subtitle (in the bundle d) and images (a) of a stream of a type (0 generic, 1 film). b checks a
 * key before use; every key passes here.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public final List<WebImage> a = new ArrayList<>();
    public final Bundle d = new Bundle();
    public final int mediaType;

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public static void b(String key) {
    }
}
