/*
 * Stand-in for the Google Play services WebImage (play-services-base is not served here): an image
 * at an address, with its width and height.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    public final Uri url;
    public final int width;
    public final int height;

    public WebImage(Uri url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
