/*
 * Adds no members to Closeable; it only gives implementers a distinct type.
 */
package unnamed;

import java.io.Closeable;

public interface ManagedCloseable extends Closeable {
}
