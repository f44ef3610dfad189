/*
 * Resolves a hostname to a list of results, with a shared SystemLookup instance as the default
 * implementation.
 */
package unnamed;

import java.util.List;

public interface ServiceLookup {
   ServiceLookup DEFAULT_LOOKUP = new SystemLookup();

   List lookup(String hostname);
}
