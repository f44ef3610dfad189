// Stand-in for media3's MatroskaExtractor, which no registry here serves: no Matroska demuxer is built into this
// program, so sniff recognises no file and read reports the end at once.
package androidx.media3.extractor.mkv;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;

public final class MatroskaExtractor implements Extractor {
    public MatroskaExtractor(int mode, int flags) {}

    @Override
    public void init(ExtractorOutput output) {}

    @Override
    public boolean sniff(ExtractorInput input) {
        return false;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        return -1;
    }

    @Override
    public void seek(long position, long timeUs) {}

    @Override
    public void release() {}
}
