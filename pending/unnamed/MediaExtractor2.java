/*
 * Lets callers read a seek index, move to a time in microseconds, and probe a stream's duration.
 */
package unnamed;

import androidx.media3.common.ParserException;

import java.io.EOFException;

public interface MediaExtractor2 {

    SeekIndex getSeekMap();

    void seekTo(long timeUs);

    long probeDuration(StreamInput input) throws ParserException, EOFException;
}
