/*
 * Tracks how a finishing job is failing: a root cause, a holder of further exceptions and a
 * completing flag, all read and written through Unsafe volatile accesses at field offsets found
 * once at class load. addException makes the first exception the root cause and gathers later
 * distinct ones; sealLocked collects everything into one list with the root cause first and
 * replaces the holder with pq0.f. isActive and isCancelling both depend only on whether a root
 * cause exists.
 */
package unnamed;

import java.util.ArrayList;

import sun.misc.Unsafe;

public final class FinishingState implements qp0 {

    public static final long isCompletingOffset;
    public static final long rootCauseOffset;
    public static final long exceptionsHolderOffset;
    /**
     * Holds null, a single Throwable or an ArrayList of them; one exception is stored bare and
     * promoted to a list only when a second distinct one arrives.
     */
    private volatile Object _exceptionsHolder;
    public final a91 list;
    private volatile int _isCompleting;
    private volatile Object _rootCause;

    static {
        try {
            Unsafe unsafe = s9.a;
            isCompletingOffset = unsafe.objectFieldOffset(FinishingState.class.getDeclaredField("_isCompleting"));
            rootCauseOffset = unsafe.objectFieldOffset(FinishingState.class.getDeclaredField("_rootCause"));
            exceptionsHolderOffset = unsafe.objectFieldOffset(FinishingState.class.getDeclaredField("_exceptionsHolder"));
        } catch (Throwable th) {
            // rethrow throws the caught throwable unchanged without a checked-exception
            // declaration, so a missing field makes class initialization fail.
            throw rethrow(th);
        }
    }

    public FinishingState(a91 list, Throwable th) {
        this.list = list;
        this._isCompleting = 0;
        this._rootCause = th;
    }

    /**
     * For example, with nothing recorded, addException(a) sets the root cause to a,
     * addException(b) stores b in the holder, and addException(c) turns the holder into [b, c].
     * Passing the root cause again, or the lone held exception again, changes nothing, but an
     * exception already inside a list is appended a second time.
     */
    public final void addException(Throwable th) {
        Throwable rootCause = getRootCause();
        if (rootCause == null) {
            s9.a.putObjectVolatile(this, rootCauseOffset, th);
        } else if (th != rootCause) {
            Unsafe unsafe = s9.a;
            Object holder = unsafe.getObjectVolatile(this, exceptionsHolderOffset);
            if (holder == null) {
                unsafe.putObjectVolatile(this, exceptionsHolderOffset, th);
                return;
            }
            boolean isThrowable = holder instanceof Throwable;
            if (!isThrowable) {
                if (holder instanceof ArrayList) {
                    ((ArrayList) holder).add(th);
                } else {
                    no0.h(holder, "State is ");
                }
            } else if (th != holder) {
                ArrayList arrayList = new ArrayList(4);
                arrayList.add(holder);
                arrayList.add(th);
                unsafe.putObjectVolatile(this, exceptionsHolderOffset, arrayList);
            }
        }
    }

    public final Throwable getRootCause() {
        return (Throwable) s9.a.getObjectVolatile(this, rootCauseOffset);
    }

    public final boolean isCancelling() {
        return getRootCause() != null;
    }

    @Override
    public final a91 d() {
        return this.list;
    }

    public final boolean isCompleting() {
        return s9.a.getIntVolatile(this, isCompletingOffset) != 0;
    }

    /**
     * For example, root r, holder [b, c] and th d give [r, b, c, d]; a th equal to r is not added
     * twice and a null th adds nothing. When the holder is already a list, that same list is
     * modified and returned.
     */
    public final ArrayList sealLocked(Throwable th) {
        Unsafe unsafe = s9.a;
        Object holder = unsafe.getObjectVolatile(this, exceptionsHolderOffset);
        ArrayList arrayList;
        if (holder == null) {
            arrayList = new ArrayList(4);
        } else {
            boolean isThrowable = holder instanceof Throwable;
            if (isThrowable) {
                arrayList = new ArrayList(4);
                arrayList.add(holder);
            } else if (holder instanceof ArrayList) {
                arrayList = (ArrayList) holder;
            } else {
                no0.h(holder, "State is ");
                return null;
            }
        }
        Throwable rootCause = getRootCause();
        if (rootCause != null) {
            arrayList.add(0, rootCause);
        }
        if (th != null && !th.equals(rootCause)) {
            arrayList.add(th);
        }
        unsafe.putObjectVolatile(this, exceptionsHolderOffset, pq0.f);
        return arrayList;
    }

    @Override
    public final boolean isActive() {
        return getRootCause() == null;
    }

    @Override
    public final String toString() {
        return "Finishing[cancelling=" + isCancelling() + ", completing=" + isCompleting() + ", rootCause=" + getRootCause() + ", exceptions=" + s9.a.getObjectVolatile(this, exceptionsHolderOffset) + ", list=" + this.list + "]";
    }

    // Throws the given throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
