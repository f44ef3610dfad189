/*
 * Walks a sequence of chunks, reporting the start and end time of the current one; EMPTY is a
 * shared empty instance.
 */
package unnamed;

public interface ChunkIterator {
    public static final EmptyChunkIterator EMPTY = new EmptyChunkIterator(0);

    long getStartTimeUs();

    long getEndTimeUs();

    boolean next();
}
