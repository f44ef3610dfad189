/*
 * Stand-in for media3's ID3 peeker, which no registry here serves: it reads no ID3 tag from the
 * input, so peek finds no metadata.
 */
package unnamed;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.ExtractorInput;

public final class MetadataPeeker {
    public MetadataPeeker(byte kind) {
    }

    public Metadata peek(ExtractorInput input, FrameFilter filter, int maxTagBytes) {
        return null;
    }
}
