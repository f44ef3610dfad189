package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The default callback of an omitted argument: it ignores its value and does nothing. */
public final class DefaultActionCallback implements Function1<Object, Unit> {
    public DefaultActionCallback(byte kind) {
    }

    @Override
    public Unit invoke(Object value) {
        return Unit.INSTANCE;
    }
}
