/*
 * The lines of a reader, read lazily as kotlin.io.lineSequence reads them.
 */
package unnamed;

import java.io.BufferedReader;
import java.util.Iterator;

import kotlin.io.TextStreamsKt;

public final class LineSequence implements Iterable<String> {
    public final BufferedReader reader;

    public LineSequence(BufferedReader reader) {
        this.reader = reader;
    }

    @Override
    public final Iterator<String> iterator() {
        return TextStreamsKt.lineSequence(reader).iterator();
    }
}
