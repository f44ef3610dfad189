/*
 * Wraps one entry handle as an immutable removal notice whose text is the entry inside
 * Removed[...].
 */
package unnamed;

public final class RemovedNotification {
    public final EntryHandle entry;

    public RemovedNotification(EntryHandle entry) {
        this.entry = entry;
    }

    @Override
    public final String toString() {
        return "Removed[" + this.entry + "]";
    }
}
