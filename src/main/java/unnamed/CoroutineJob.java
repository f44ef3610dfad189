package unnamed;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;

/**
 * A job that can be queried for activity and cancelled.
 */
public interface CoroutineJob extends CoroutineContext.Element {
    /**
     * Returns whether this job is active.
     */
    boolean isActive();

    /**
     * Cancels this job with the given cause.
     */
    void cancel(CancellationException cause);
}
