/*
 * Holds a header, an item list, a source and a label in final fields, each stored exactly as
 * passed. The list is kept by reference, so later changes the caller makes to it stay visible
 * through items.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResponseHolder {
    public static final int NONE = 0;

    public final HeaderInfo header;
    public final List items;
    public final SourceInfo source;
    public final String label;

    public ResponseHolder(final HeaderInfo header, final List items,
                          final SourceInfo source, final String label) {
        this.header = header;
        this.items = items;
        this.source = source;
        this.label = label;
    }

    static {
        final ArrayList<ResponseHolder> rh = new ArrayList<>();
        Collections.unmodifiableList((List) rh);
    }
}
