/*
 * Stand-in for androidx.work's WorkManager (androidx.work is not served here). Work would run in
 * this process; the project only cancels old unique work, and this stand-in holds none, so
 * cancelling has nothing to stop.
 */
package androidx.work;

import android.content.Context;

public class WorkManager {
    private static WorkManager instance;

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkManager();
        }
        return instance;
    }

    /** Cancels the unique work of that name; none is ever enqueued here. */
    public void cancelUniqueWork(String uniqueWorkName) {
    }
}
