package unnamed;

import java.util.NoSuchElementException;

/** A ChunkIterator over no chunks: next() is always false and there is never a current chunk. */
public final class EmptyChunkIterator implements ChunkIterator {
    public EmptyChunkIterator(int kind) {
    }

    @Override
    public long getStartTimeUs() {
        throw new NoSuchElementException();
    }

    @Override
    public long getEndTimeUs() {
        throw new NoSuchElementException();
    }

    @Override
    public boolean next() {
        return false;
    }
}
