/*
 * Runs tasks either through a wrapped executor service or on the Android main thread, depending on
 * which constructor built it.
 */
package unnamed;

import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class MainThreadExecutor implements Executor {

    // Either the wrapped executor (kind 0) or a main-looper handler (kind 1).
    public final Object executor;

    public MainThreadExecutor() {
        this.kind = 1;
        // The handler is bound to the main looper, so posted tasks run on the main thread.
        MainHandler handler = new MainHandler(Looper.getMainLooper());
        Looper.getMainLooper();
        this.executor = handler;
    }

    public MainThreadExecutor(ExecutorService executor) {
        this.kind = 0;
        this.executor = executor;
    }

    public final byte kind;

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Executor executor = (Executor) this.executor;
                // On the executor path each task is first wrapped in a WrappedRunnable; on the
                // handler path it is posted unwrapped.
                WrappedRunnable wrapped = new WrappedRunnable(runnable, (byte) 11);
                executor.execute(wrapped);
                return;
            default:
                {
                    MainHandler handler = (MainHandler) this.executor;
                    handler.post(runnable);
                    return;
                }
        }
    }
}
