/*
 * Test on an instant in milliseconds: true when it comes after the reference instant.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class AfterMsPredicate implements Function1 {
    public final long ms;
    public final byte kind;

    public AfterMsPredicate(long ms, byte kind) {
        this.ms = ms;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object instant) {
        return ((Long) instant) > ms;
    }
}
