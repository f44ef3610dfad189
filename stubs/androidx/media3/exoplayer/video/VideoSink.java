// Stand-in for media3's VideoSink, which no registry here serves: only its error type.
package androidx.media3.exoplayer.video;

public interface VideoSink {
    final class VideoSinkException extends Exception {
        public VideoSinkException(Throwable cause) {
            super(cause);
        }
    }
}
