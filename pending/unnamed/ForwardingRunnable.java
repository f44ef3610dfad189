/*
 * Runs a wrapped Runnable as a FutureBase task and describes itself by the delegate's text. When
 * the delegate throws, the throwable is wrapped and passed to
 * FutureState.ATOMICS.compareAndSetValue, and FutureBase.finish is called only when that call
 * returns true.
 */
package unnamed;

import java.util.Objects;

public final class ForwardingRunnable extends FutureBase implements Runnable {
    public final Runnable delegate;

    public ForwardingRunnable(Runnable runnable) {
        this.delegate = Objects.requireNonNull(runnable);
    }

    @Override
    public final String describeTask() {
        String runnable = this.delegate.toString();
        // The capacity is the delegate text plus 7 characters: 6 for "task=[" and 1 for "]". A
        // delegate whose text is "R" gives "task=[R]", 8 characters.
        StringBuilder sb = new StringBuilder(runnable.length() + 7);
        sb.append("task=[");
        sb.append(runnable);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final void run() {
        try {
            this.delegate.run();
        } catch (Throwable th) {
            com.google.android.gms.internal.cast.b failure = new com.google.android.gms.internal.cast.b(th);
            if (FutureState.ATOMICS.compareAndSetValue(this, null, failure)) {
                FutureBase.finish(this);
            }
            // The throwable is rethrown whether or not the compare-and-set succeeded, so the
            // caller of run still sees the failure.
            throw th;
        }
    }
}
