// Stand-in for media3's ClippingMediaSource, which no registry here serves: only its clipping error.
package androidx.media3.exoplayer.source;

import java.io.IOException;

public final class ClippingMediaSource {
    public static final class IllegalClippingException extends IOException {
        public final int reason;

        public IllegalClippingException(int reason) {
            super("Illegal clipping: " + reason);
            this.reason = reason;
        }
    }
}
