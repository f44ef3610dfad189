// Stand-in for media3's DefaultHttpDataSource, which no registry here serves: only its factory's
// settings (user agent, timeouts, redirects). The stand-in opens no connection: its sources fail to open.
package androidx.media3.datasource;

import java.io.IOException;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public String userAgent;
        public int connectTimeoutMs;
        public int readTimeoutMs;
        public boolean allowCrossProtocolRedirects;

        @Override
        public DataSource createDataSource() {
            return new BaseDataSource(true) {
                @Override
                public long open(DataSpec dataSpec) throws IOException {
                    throw new IOException("stand-in: no HTTP data source");
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    throw new IOException("stand-in: no HTTP data source");
                }

                @Override
                public android.net.Uri getUri() {
                    return null;
                }

                @Override
                public void close() {
                }
            };
        }
    }
}
