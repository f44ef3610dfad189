/*
 * Sorts a mutable list in place with a comparator, handing on to the Kotlin standard library.
 */
package unnamed;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListSorter {
    private ListSorter() {
    }

    public static void sortWith(Comparator comparator, List list) {
        CollectionsKt.sortWith(list, comparator);
    }
}
