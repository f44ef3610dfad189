/*
 * Counts child completions for a TaskGroup and forwards one start notice and one finish notice per
 * run to the group's optional callback. The counters and the group's running flag reset when the
 * run completes, so the same instance can track the next run.
 */
package unnamed;

public final class ChildCountCallback extends ChildCallback {
    public final TaskGroup group;
    public boolean started;
    public int completed;

    public ChildCountCallback(TaskGroup group) {
        this.group = group;
        started = false;
        completed = 0;
    }

    // Notifies the group callback once every task has finished, then resets the counters.
    @Override
    public final void onChildDone() {
        int count = ++completed;
        TaskGroup group = this.group;
        // This is an equality test against the current task count, so with three tasks the third
        // completion fires. The counter starts at one after the increment, so a group with zero
        // tasks never matches.
        if (count == group.tasks.size()) {
            GroupCallback callback = group.callback;
            if (callback != null) {
                callback.onFinished();
            }
            completed = 0;
            started = false;
            // This also clears the group's running flag, which is state shared outside this
            // callback.
            group.running = false;
        }
    }

    // Forwards only the first start notification to the group callback.
    @Override
    public final void onStart() {
        if (!started) {
            started = true;
            GroupCallback callback = group.callback;
            if (callback != null) {
                callback.onStart();
            }
        }
    }
}
