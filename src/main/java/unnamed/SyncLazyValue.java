/*
 * A value computed once by its producer on first use, under a lock, and kept afterwards; hands on
 * to the Kotlin standard library's synchronized lazy.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class SyncLazyValue implements LazyRef {
    private final Lazy<Object> lazy;

    public SyncLazyValue(Function0<?> producer) {
        this.lazy = LazyKt.lazy((Function0<Object>) producer);
    }

    @Override
    public Object value() {
        return lazy.getValue();
    }
}
