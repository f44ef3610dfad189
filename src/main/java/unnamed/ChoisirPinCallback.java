/*
 * A zero-argument callback that holds two captured values and a kind; on invoke it casts both
 * values to the types that kind needs and passes them to a static entry point.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.tv.TvRepository;
import com.quavolix.app.ui.replay.ReplayCoordinator;
import com.quavolix.app.ui.tv.TvPageVoixKt;

import kotlin.jvm.functions.Function0;

/** Callbacks with two captured values, told apart by their kind; each calls its owner's entry point. */
public final class ChoisirPinCallback implements Function0 {
    private final Object first;
    private final Object second;
    private final byte kind;

    public ChoisirPinCallback(Object first, Object second, byte kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 1:
                // Passes the holder itself, so a value set into it after construction is visible
                // to this call.
                return ReplayCoordinator.clearPageIfShown((ReplayCoordinator) this.first, (ContextHolder) this.second);
            case 21:
                return TvPageVoixKt.phraseProgrammeCurseur((CatalogItem) this.first, (TvRepository.EpgProgram) this.second);
            // Kinds other than 1 and 21 throw here; values that don't match their kind throw
            // ClassCastException instead.
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
