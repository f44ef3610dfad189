// Stand-in for media3's MediaCodecRenderer, which no registry here serves: only its decoder start error.
package androidx.media3.exoplayer.mediacodec;

public abstract class MediaCodecRenderer {
    public static class DecoderInitializationException extends Exception {
        public final MediaCodecInfo codecInfo;

        public DecoderInitializationException(String message, Throwable cause, MediaCodecInfo codecInfo) {
            super(message, cause);
            this.codecInfo = codecInfo;
        }
    }
}
