/*
 * Runs a delayed ContentSteeringTracker reload posted by TaggedHolder: kind 0 after a completed
 * manifest load and kind 1 after a failed one. Either kind calls target.loadManifest.
 */
package unnamed;

public final class TaskRunnable implements Runnable {
    public final byte kind;

    public TaskRunnable(ContentSteeringTracker tracker, byte kind) {
        this.kind = kind;
        this.target = tracker;
    }

    public final ContentSteeringTracker target;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.target.loadManifest();
                return;
            default:
                this.target.loadManifest();
                return;
        }
    }
}
