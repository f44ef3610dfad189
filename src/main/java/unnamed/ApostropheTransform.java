/*
 * Joins titles in a refusal reason, each between apostrophes (kind 0).
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.quavolix.app.metadata.RaisonRefusTmdb;

public final class ApostropheTransform implements Function1<Object, Object> {
    public final byte kind;

    public ApostropheTransform(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object titre) {
        return RaisonRefusTmdb.quoter((String) titre);
    }
}
