// Stand-in for media3's HttpDataSource, which no registry here serves: the last response code and the
// two error types.
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    int getResponseCode();

    class HttpDataSourceException extends DataSourceException {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        public final DataSpec dataSpec;
        public final int type;

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int errorCode, int type) {
            super(message, cause, errorCode);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public static HttpDataSourceException createForIOException(IOException cause, DataSpec dataSpec, int type) {
            // Only a socket timeout is told apart here; media3 also gives a
            // cleartext-not-permitted failure its own code and exception, which this stub never
            // makes.
            int errorCode = cause instanceof SocketTimeoutException
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            return new HttpDataSourceException(cause.getMessage(), cause, dataSpec, errorCode, type);
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public final String responseMessage;
        public final Map<String, List<String>> headerFields;

        public InvalidResponseCodeException(int responseCode, String responseMessage,
                Map<String, List<String>> headerFields, DataSpec dataSpec) {
            super("Response code: " + responseCode, null, dataSpec, 2004, TYPE_OPEN);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headerFields = headerFields;
        }
    }
}
