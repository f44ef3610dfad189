/*
 * Maps changed integer indices to their paired names and hands the matching names to the listener
 * only when at least one matched. indices and names are parallel arrays whose lengths must match;
 * with exactly one pair, the set prebuilt in the constructor is reused.
 */
package unnamed;

import java.util.Set;

public final class IndexedNotifier {
    public final ChangeListener listener;
    public final int[] indices;
    public final String[] names;
    public final Set allKeys;

    public IndexedNotifier(ChangeListener listener, int[] indices, String[] keys) {
        this.listener = listener;
        this.indices = indices;
        this.names = keys;
        // Only the first name is kept because notifyChanged reads this set only when there is
        // exactly one index.
        this.allKeys = keys.length == 0 ? EmptySetHolder.INSTANCE : SetUtils.setOf(this.names[0]);
        if (indices.length != keys.length) {
            Failures.illegalState("Check failed.");
            throw null;
        }
    }

    public final void notifyChanged(Set<Integer> keys) {
        int[] indices = this.indices;
        Set changed;
        if (indices.length == 0) {
            changed = EmptySetHolder.INSTANCE;
        } else if (indices.length == 1) {
            if (keys.contains(indices[0])) {
                changed = this.allKeys;
            } else {
                changed = EmptySetHolder.INSTANCE;
            }
        } else {
            NameList matched = new NameList();
            // For indices [3, 7] with names [a, b] and keys {7}, only b is collected.
            for (int i = 0; i < indices.length; i++) {
                if (keys.contains(indices[i])) {
                    matched.add(this.names[i]);
                }
            }

            changed = SetUtils.optimizeReadOnly(matched);
        }

        if (!changed.isEmpty()) {
            this.listener.onKeysChanged(changed);
        }

    }
}
