// Stand-in for media3's AssetDataSource, which no registry here serves: only its error type (the app
// reads assets through its own copy of the source).
package androidx.media3.datasource;

public final class AssetDataSource {
    private AssetDataSource() {}

    public static final class AssetDataSourceException extends DataSourceException {
        public AssetDataSourceException(int errorCode, Throwable cause) {
            super(cause == null ? null : cause.getMessage(), cause, errorCode);
        }
    }
}
