/*
 * Pairs a payload with an int priority and orders items by ascending priority alone, so items with
 * equal priority compare as 0 whatever their payloads.
 */
package unnamed;

public final class PrioritizedItem implements Comparable<PrioritizedItem> {
    public final int priority;
    public final PriorityPayload item;

    public PrioritizedItem(int priority, PriorityPayload item) {
        this.priority = priority;
        this.item = item;
    }

    @Override
    public final int compareTo(PrioritizedItem other) {
        return Integer.compare(this.priority, other.priority);
    }
}
