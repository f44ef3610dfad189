/*
 * Lets callers read a seek index, move to a time in microseconds, and probe a stream's duration.
 */
package unnamed;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.SeekMap;

import java.io.EOFException;

public interface MediaExtractor2 {

    SeekMap getSeekMap();

    void seekTo(long timeUs);

    long probeDuration(ExtractorInput input) throws ParserException, EOFException;
}
