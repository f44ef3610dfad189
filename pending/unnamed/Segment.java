/*
 * Implements a node of a concurrent segment list whose lifetime depends on one packed int: the
 * high 16 bits count pointers and the low 16 bits count cleaned slots. A segment counts as removed
 * when that word equals getMaxSlots, meaning no pointers and every slot cleaned, but only if it
 * has a successor, so the tail is never treated as removed. All updates use CAS or atomic adds.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import sun.misc.Unsafe;

public abstract class Segment extends ConcurrentListNode implements SegmentContract
{
    public final long index;
    // High 16 bits: pointer count; low 16 bits: cleaned slot count.
    private volatile int cleanedAndPointers;
    public static final AtomicIntegerFieldUpdater pointersUpdater;
    public static final long pointersOffset;
    
    @Override
    public final boolean isRemoved() {
        // Reads volatile through Unsafe. For example, 0 pointers with all slots cleaned gives
        // exactly getMaxSlots.
        return UnsafeAccess.UNSAFE.getIntVolatile(this, Segment.pointersOffset) == this.getMaxSlots() && this.getNext() != null;
    }
    
    /**
     * Subtracts one pointer (1<<16) and reports whether that left the segment removable.
     */
    public final boolean decrementPointers() {
        return Segment.pointersUpdater.addAndGet(this, -65536) == this.getMaxSlots() && this.getNext() != null;
    }
    
    public abstract int getMaxSlots();
    
    public final void releasePointer() {
        // Adds one to the low half, and calls remove() when the whole word reaches SLOT_COUNT.
        if (Segment.pointersUpdater.incrementAndGet(this) == SegmentLimits.SLOT_COUNT) {
            this.remove();
        }
    }
    
    public abstract void cleanSlot(final int slot, final Extensible context);
    
    /**
     * Retries the CAS until it succeeds, and refuses once the segment is removable so a dead
     * segment never gains a pointer.
     */
    public final boolean tryIncPointers() {
        Unsafe unsafe;
        long offset;
        int current;
        do {
            unsafe = UnsafeAccess.UNSAFE;
            offset = Segment.pointersOffset;
            current = unsafe.getIntVolatile(this, offset);
            if (current == this.getMaxSlots() && this.getNext() != null) {
                return false;
            }
        } while (!unsafe.compareAndSwapInt(this, offset, current, current + 65536));
        return true;
    }
    
    public Segment(final long index, final ChainNode prev, final int pointers) {
        super(prev);
        this.index = index;
        // The starting pointer count goes into the high half with zero slots cleaned.
        this.cleanedAndPointers = pointers << 16;
    }
    
    static {
        pointersUpdater = AtomicIntegerFieldUpdater.newUpdater(Segment.class, "cleanedAndPointers");
        try {
            pointersOffset = UnsafeAccess.UNSAFE.objectFieldOffset(Segment.class.getDeclaredField("cleanedAndPointers"));
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Rethrows any checked Throwable without wrapping it, so a reflection failure surfaces as-is
     * during class initialisation.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
