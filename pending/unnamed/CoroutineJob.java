package unnamed;

import java.util.concurrent.CancellationException;

/**
 * A job that can be queried for activity and cancelled.
 */
public interface CoroutineJob extends ContextElement {
    /**
     * Returns whether this job is active.
     */
    boolean isActive();

    /**
     * Cancels this job with the given cause.
     */
    void cancel(CancellationException cause);
}
