package unnamed;

import kotlin.jvm.internal.FunctionReferenceImpl;

/** A reference to a named function, as the Kotlin compiler builds it for {@code ::name}. */
public class FunctionReferenceBase extends FunctionReferenceImpl {
    public FunctionReferenceBase(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    public FunctionReferenceBase(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
