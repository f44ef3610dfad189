/*
 * A shared three-argument function reference to Collector.emit: invoke treats its first argument
 * as the collector and passes the value and continuation straight through, returning emit's
 * result.
 */
package unnamed;

public final class EmitReference extends FunctionReferenceBase implements TripleCallback {
    public static final EmitReference INSTANCE = new EmitReference(3, Collector.class, "emit", "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);

    @Override
    public final Object invoke(Object receiver, Object value, Object continuation) {
        return ((Collector) receiver).emit(value, (CoroutineContinuation) continuation);
    }

    public EmitReference(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
