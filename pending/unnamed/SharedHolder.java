package unnamed;

public abstract class SharedHolder {
    public static final TriFunction shared;

    static {
        EmitReference reference = EmitReference.INSTANCE;
        TypeChecks.checkFunctionArity(3, reference);
        shared = reference;
    }
}
