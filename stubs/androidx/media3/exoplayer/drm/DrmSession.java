// Stand-in for media3's DrmSession, which no registry here serves: the session states and its error.
package androidx.media3.exoplayer.drm;

public interface DrmSession {
    final class DrmSessionException extends java.io.IOException {
        public final int errorCode;

        public DrmSessionException(Throwable cause, int errorCode) {
            super(cause);
            this.errorCode = errorCode;
        }
    }

    int STATE_RELEASED = 0;
    int STATE_ERROR = 1;
    int STATE_OPENING = 2;
    int STATE_OPENED = 3;
    int STATE_OPENED_WITH_KEYS = 4;

    int getState();
}
