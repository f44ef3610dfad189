// Stand-in for media3's DataSpec, which no registry here serves: what to open (address, range, request).
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.util.Collections;
import java.util.Map;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;

    public final Uri uri;
    public final int httpMethod;
    public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;

    public DataSpec(Uri uri, int httpMethod, byte[] httpBody, Map<String, String> httpRequestHeaders,
            long position, long length, String key, int flags) {
        // Stores every argument unchecked, while media3's constructor throws
        // IllegalArgumentException for a negative position or a length that is neither positive
        // nor LENGTH_UNSET.
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody;
        this.httpRequestHeaders = httpRequestHeaders;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    /** The same request from offset bytes further on, to the same end. */
    public DataSpec subrange(long offset) {
        long newLength = length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - offset;
        return new DataSpec(uri, httpMethod, httpBody, httpRequestHeaders, position + offset, newLength, key, flags);
    }

    public static final class Builder {
        private Uri uri;

        public Builder setUri(String uri) {
            this.uri = Uri.parse(uri);
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public DataSpec build() {
            return new DataSpec(uri, HTTP_METHOD_GET, null, Collections.emptyMap(), 0, C.LENGTH_UNSET, null, 0);
        }
    }
}
