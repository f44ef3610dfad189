/*
 * Copies the sequence value from a SequenceRecord into an immutable holder.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class SequenceHolder {
    public static final AtomicLong NEXT_ID = new AtomicLong();
    public final long sequence;

    public SequenceHolder(SequenceRecord record) {
        this.sequence = record.sequence;
    }
}
