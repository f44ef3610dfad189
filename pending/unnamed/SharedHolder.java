/*
 * Publishes EmitReference.INSTANCE as a static Function3, checking at class initialization that it
 * is a three-argument function before the cast.
 */
package unnamed;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.TypeIntrinsics;

public abstract class SharedHolder {
    public static final Function3 shared;

    static {
        EmitReference reference = EmitReference.INSTANCE;
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(reference, 3);
        shared = reference;
    }
}
