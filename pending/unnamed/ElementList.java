/*
 * Read-only random-access list view over an array of Zeros; size and get read the array directly.
 * contains, indexOf and lastIndexOf answer false or -1 at once for objects that are not Zeros, and
 * otherwise defer to the base list's search.
 */
package unnamed;

import java.util.RandomAccess;

public final class ElementList extends BaseReadOnlyList implements RandomAccess {
    public final Zeros[] elements;
    public final int[] indexes;

    public ElementList(Zeros[] elements, int[] indexes) {
        super(0);
        this.elements = elements;
        this.indexes = indexes;
    }

    @Override
    public final int getSize() {
        return this.elements.length;
    }

    @Override
    public final boolean contains(Object obj) {
        if (obj instanceof Zeros) {
            return super.contains((Zeros) obj);
        }
        return false;
    }

    @Override
    public final Object get(int i) {
        // An out-of-range index throws ArrayIndexOutOfBoundsException from the array access.
        return this.elements[i];
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj instanceof Zeros) {
            return super.indexOf((Zeros) obj);
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj instanceof Zeros) {
            return super.lastIndexOf((Zeros) obj);
        }
        return -1;
    }
}
