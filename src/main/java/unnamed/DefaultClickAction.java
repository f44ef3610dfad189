package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The default action of an omitted argument: it does nothing. */
public final class DefaultClickAction implements Function0<Unit> {
    public DefaultClickAction(byte kind) {
    }

    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
