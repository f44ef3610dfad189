/*
 * Holds the entry found at an index in an EntryList, together with its flags and a name.
 */
package unnamed;

public final class IndexedEntry2 {
    public final Entry entry;
    public final int flags;
    public final String name;

    public IndexedEntry2(EntryList list, int i, int i2, String str) {
        this.entry = (Entry) list.entries.get(i);
        this.flags = i2;
        this.name = str;
    }
}
