/*
 * Reacts to a table-change dispatch in one of two ways chosen by type. Type 0 sends Unit into the
 * NotificationChannel payload, and any other type runs the invalidationRunnable of the
 * TrackingLiveData payload on the main thread. The payload is cast at dispatch time, so its class
 * must match the type given to the constructor.
 */
package unnamed;

import android.os.Looper;

import java.util.Set;
import kotlin.Unit;

public final class MainThreadDispatchTask extends TableObserver {
    public final byte type;
    public final Object payload;

    public MainThreadDispatchTask(String[] strArr, Object obj, byte type) {
        super(strArr);
        this.type = type;
        this.payload = obj;
    }

    @Override
    public final void dispatch(Set set) {
        switch (this.type) {
            case 0:
                // getClass throws NullPointerException for a null changed-table set, which is
                // otherwise unused.
                set.getClass();
                ((NotificationChannel) this.payload).trySend(Unit.INSTANCE);
                break;
            default:
                set.getClass();
                TaskExecutorHub executor = TaskExecutorHub.getInstance();
                InvalidationTask task = ((TrackingLiveData) this.payload).invalidationRunnable;
                // Null-checks the delegate before the looper test; the delegate is not used below.
                executor.delegate.getClass();
                // Run right away on the main thread, otherwise post it there
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    task.run();
                } else {
                    executor.postToMainThread(task);
                }
                break;
        }
    }
}
