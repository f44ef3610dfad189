/*
 * Holds the transport state for a SessionManager: an active flag, a synchronized listener set and
 * a timeout task that is posted on a handler bound to the main looper.
 */
package unnamed;

import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SessionTransportController {
    public static final Logger2 LOG = new Logger2("SessionTransController", null);
    public boolean active;
    public final TimeoutTask timeoutTask;
    public final MainHandler handler = new MainHandler(Looper.getMainLooper(), (byte) 3);
    public final Set listeners = Collections.synchronizedSet(new HashSet());
    public final SessionManager manager;
    public TaskExecutor session;

    /**
     * Removes only pending posts of timeoutTask from the handler; a run that has already started
     * is not stopped.
     */
    public final void cancelScheduledCheck() {
        this.handler.removeCallbacks(this.timeoutTask);
    }

    public SessionTransportController(SessionManager manager) {
        this.manager = manager;
        this.timeoutTask = new TimeoutTask(this, (byte) 1);
    }
}
