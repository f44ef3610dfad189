// Stand-in for media3's MuxerException, which no registry here serves: a failure to write a container.
package androidx.media3.muxer;

public final class MuxerException extends Exception {
    public MuxerException(String message, Throwable cause) {
        super(message, cause);
    }
}
