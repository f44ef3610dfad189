/*
 * Declares coroutine-context-style operations: lookup and removal by CoroutineContext.Key,
 * combining with another Extensible, and folding with an accumulator.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public interface Extensible {
    Extensible minusKey(CoroutineContext.Key key);

    Extensible plus(Extensible other);

    CoroutineContext.Element get(CoroutineContext.Key key);

    Object fold(Object initial, Function2 operation);
}
