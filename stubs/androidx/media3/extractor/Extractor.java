// Stand-in for media3's Extractor, which no registry here serves: a container reader that is probed
// with sniff, given an output, then driven by read (0 continue, 1 jump to the held position, -1 end).
package androidx.media3.extractor;

import java.io.IOException;

public interface Extractor {
    void init(ExtractorOutput output);

    boolean sniff(ExtractorInput input) throws IOException;

    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;

    void seek(long position, long timeUs);

    void release();
}
