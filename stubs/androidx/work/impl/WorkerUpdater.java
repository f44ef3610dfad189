/*
 * Stand-in for androidx.work's WorkerUpdater (androidx.work is not served here): the update step
 * the project's task calls. No work is stored here, so there is nothing to update.
 */
package androidx.work.impl;

import androidx.work.impl.model.WorkSpec;

import java.util.List;
import java.util.Set;

public final class WorkerUpdater {
    private WorkerUpdater() {
    }

    public static void c(WorkDatabase database, WorkSpec oldSpec, WorkSpec newSpec, List schedulers,
                         String workId, Set tags, boolean running) {
    }
}
