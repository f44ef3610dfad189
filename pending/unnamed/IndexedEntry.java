/*
 * Pairs an EntrySource with an int index; only those two constructor arguments are kept.
 */
package unnamed;

public final class IndexedEntry {
    public final EntrySource entry;
    public final int index;

    public IndexedEntry(EntrySource entry, int index, boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
        super();
        this.entry = entry;
        this.index = index;
    }
}
