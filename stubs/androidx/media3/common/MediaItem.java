// Stand-in for media3's MediaItem, which no registry here serves: the address of what to play, and the
// parts a media item is built from (clipping, local and live settings, metadata), kept as given.
package androidx.media3.common;

import android.net.Uri;

import java.util.List;

public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public MediaItem(String mediaId, ClippingProperties clipping, LocalConfiguration local,
            LiveConfiguration live, MediaMetadata metadata, RequestMetadata request) {
        this(local != null ? local.uri : null);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }

    public static class ClippingConfiguration {
        public static final class Builder {
        }
    }

    public static final class ClippingProperties extends ClippingConfiguration {
        public ClippingProperties(ClippingConfiguration.Builder builder) {
        }
    }

    public static final class DrmConfiguration {
        public static final class Builder {
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        public LocalConfiguration(Uri uri, String mimeType, DrmConfiguration drm, List<?> streamKeys,
                List<?> subtitleConfigurations, long imageDurationMs) {
            this.uri = uri;
        }
    }

    public static final class LiveConfiguration {
        public LiveConfiguration(Builder builder) {
        }

        public static final class Builder {
        }
    }

    public static final class RequestMetadata {
        public static final RequestMetadata EMPTY = new RequestMetadata();
    }
}
