// Stand-in for media3's MatroskaExtractor, which no registry here serves: it recognises a Matroska
// file by its first element, the EBML header (1A 45 DF A3), and hands the file's bytes on undecoded
// (see UndecodedExtractor).
package androidx.media3.extractor.mkv;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.UndecodedExtractor;

public final class MatroskaExtractor extends UndecodedExtractor {
    public MatroskaExtractor(int mode, int flags) {}

    @Override
    public boolean sniff(ExtractorInput input) {
        return startsWith(input, new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, 0);
    }
}
