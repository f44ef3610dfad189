/*
 * Declares a media extractor that is probed with sniff, given an ExtractorOutput, and then driven
 * by read calls on an ExtractorInput. read reports bad data as ParserException, and both read and
 * sniff may throw EOFException.
 */
package unnamed;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;

import java.io.EOFException;
import java.util.List;

public interface MediaExtractor {
    List getSniffFailureDetails();

    MediaExtractor getUnderlyingImplementation();

    void init(ExtractorOutput output);

    int read(ExtractorInput extractorInput, PositionHolder extractorFactory) throws ParserException, EOFException;

    void release();

    void seek(long position, long timeUs);

    boolean sniff(ExtractorInput extractorInput) throws EOFException;
}
