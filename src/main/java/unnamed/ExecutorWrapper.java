/*
 * Executor that forwards each runnable unchanged to the wrapped ExecutorService, and also keeps an
 * Exhausted handler in a field.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class ExecutorWrapper implements Executor {
    public final Exhausted handler;
    public final Executor delegate;

    public ExecutorWrapper(final ExecutorService delegate,
                           final Exhausted handler) {
        this.delegate = delegate;
        this.handler = handler;
    }

    @Override
    public final void execute(final Runnable r) {
        this.delegate.execute(r);
    }
}
