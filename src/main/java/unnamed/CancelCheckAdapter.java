/*
 * The cancellation check a film synchronizer hands to the actor photo lookup (kind 2).
 */
package unnamed;

import com.quavolix.app.film.FilmSynchronizer;

import kotlin.Unit;

public final class CancelCheckAdapter implements kotlin.jvm.functions.Function0<Unit> {
    public final FilmSynchronizer synchronizer;
    public final byte kind;

    public CancelCheckAdapter(FilmSynchronizer synchronizer, byte kind) {
        this.synchronizer = synchronizer;
        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        synchronizer.checkCancelled$app();
        return Unit.INSTANCE;
    }
}
