/*
 * The relay's extractor input: reads the buffered file of a TamponEntree from a start position,
 * counting the bytes read so the extractor knows where it stands. The caller moves the TamponEntree
 * to the same position first (allerA).
 */
package unnamed;

import androidx.media3.extractor.ExtractorInput;
import com.quavolix.app.cast.relais.TamponEntree;

public final class FluxEntree implements ExtractorInput {
    private final TamponEntree entree;
    private long position;
    private final long longueur;

    public FluxEntree(TamponEntree entree, long position, long longueur) {
        this.entree = entree;
        this.position = position;
        this.longueur = longueur;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        int lu = entree.lire(buffer, offset, length);
        if (lu > 0) position += lu;
        return lu;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getLength() {
        return longueur;
    }
}
