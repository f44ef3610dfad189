// Stand-in for media3's DataSourceException, which no registry here serves: an I/O error with its
// playback error code.
package androidx.media3.datasource;

import java.io.IOException;

public class DataSourceException extends IOException {
    public final int reason;

    public DataSourceException(int reason, Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, reason);
    }

    public DataSourceException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }
}
