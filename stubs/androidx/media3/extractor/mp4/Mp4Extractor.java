// Stand-in for media3's Mp4Extractor, which no registry here serves: it recognises an MP4 file by its
// first box, ftyp, and hands the file's bytes on undecoded (see UndecodedExtractor).
package androidx.media3.extractor.mp4;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.UndecodedExtractor;

import java.nio.charset.StandardCharsets;

public final class Mp4Extractor extends UndecodedExtractor {
    public Mp4Extractor(int mode, int flags) {}

    @Override
    public boolean sniff(ExtractorInput input) {
        return startsWith(input, "ftyp".getBytes(StandardCharsets.US_ASCII), 4);
    }
}
