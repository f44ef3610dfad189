// Stand-in for media3's AudioOutput, which no registry here serves: only its write error.
package androidx.media3.exoplayer.audio;

public interface AudioOutput {
    final class WriteException extends Exception {
        public final int errorCode;
        public final boolean isRecoverable;

        public WriteException(int errorCode, boolean isRecoverable) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
            this.isRecoverable = isRecoverable;
        }
    }
}
