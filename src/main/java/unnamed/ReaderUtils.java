/*
 * Reader helpers: the lines of a reader as a LineSequence.
 */
package unnamed;

import java.io.BufferedReader;

public final class ReaderUtils {
    private ReaderUtils() {
    }

    public static LineSequence lineSequence(BufferedReader reader) {
        return new LineSequence(reader);
    }
}
