/*
 * Joins titles in a refusal reason, each between apostrophes (kind 0).
 */
package unnamed;

import com.quavolix.app.metadata.RaisonRefusTmdb;

public final class ApostropheTransform implements ActionCallback {
    public final byte kind;

    public ApostropheTransform(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object titre) {
        return RaisonRefusTmdb.quoter((String) titre);
    }
}
