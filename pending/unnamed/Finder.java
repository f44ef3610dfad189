/*
 * Declares a search over a text using a TextSplitter, with results returned through an Iterator.
 */
package unnamed;

import java.util.Iterator;

public interface Finder {
   Iterator findAll(TextSplitter splitter, CharSequence text);
}
