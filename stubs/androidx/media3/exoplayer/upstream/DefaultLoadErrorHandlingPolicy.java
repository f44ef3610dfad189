// Stand-in for media3's DefaultLoadErrorHandlingPolicy, which no registry here serves: retries a
// failed load after 1 s more for each failure in a row, up to 5 s, except for errors that a retry
// cannot mend (malformed data, missing file, bad response code); no fallback.
package androidx.media3.exoplayer.upstream;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.HttpDataSource;
import java.io.FileNotFoundException;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    @Override
    public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
        return null;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        Throwable exception = loadErrorInfo.exception;
        if (exception instanceof ParserException || exception instanceof FileNotFoundException
                || exception instanceof HttpDataSource.InvalidResponseCodeException) {
            return C.TIME_UNSET;
        }
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return 3;
    }
}
