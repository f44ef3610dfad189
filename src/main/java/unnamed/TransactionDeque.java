/*
 * The stack of open measured transactions of a guide base.
 */
package unnamed;

import java.util.ArrayDeque;

public final class TransactionDeque extends ArrayDeque<Object> {
}
