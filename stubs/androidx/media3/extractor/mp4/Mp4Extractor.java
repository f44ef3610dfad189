// Stand-in for media3's Mp4Extractor, which no registry here serves: no MP4 demuxer is built into this
// program, so sniff recognises no file and read reports the end at once.
package androidx.media3.extractor.mp4;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;

public final class Mp4Extractor implements Extractor {
    public Mp4Extractor(int mode, int flags) {}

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
