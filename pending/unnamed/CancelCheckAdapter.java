/*
 * The cancellation check a film synchronizer hands to the actor photo lookup (kind 2).
 */
package unnamed;

import com.quavolix.app.film.FilmSynchronizer;
import com.quavolix.app.film.FilmSynchronizerActeursKt;

public final class CancelCheckAdapter implements kotlin.jvm.functions.Function0<Object> {
    public final FilmSynchronizer synchronizer;
    public final byte kind;

    public CancelCheckAdapter(FilmSynchronizer synchronizer, byte kind) {
        this.synchronizer = synchronizer;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return FilmSynchronizerActeursKt.checkCancelled(synchronizer);
    }
}
