/*
 * Serves as the empty context in the Extensible algebra: it contains no elements, lookups find
 * nothing, removing a key changes nothing and adding another context yields that context. One
 * shared INSTANCE is meant to be used everywhere.
 */
package unnamed;

import java.io.Serializable;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class EmptyCoroutineContext implements Extensible, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override // unnamed.Extensible
    public final Extensible minusKey(CoroutineContext.Key key) {
        return this;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    /**
     * Returns the other context itself, so empty acts as the identity for plus.
     */
    @Override // unnamed.Extensible
    public final Extensible plus(Extensible context) {
        return context;
    }

    /**
     * Always null, since no element is stored under any key.
     */
    @Override // unnamed.Extensible
    public final CoroutineContext.Element get(CoroutineContext.Key key) {
        return null;
    }

    public final String toString() {
        return "EmptyCoroutineContext";
    }

    /**
     * Returns the initial value without ever calling operation, because there are no elements to
     * fold.
     */
    @Override // unnamed.Extensible
    public final Object fold(Object initial, Function2 operation) {
        return initial;
    }
}
