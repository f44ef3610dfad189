/*
 * One Function1 serves three owners. The kind fixed at construction picks both the cast applied to
 * the captured owner and the type the incoming value must have: a String for 8, a Boolean for 19
 * and a byte array for 24.
 */
package unnamed;

import com.quavolix.app.decodeur.MemoireDecodeur;
import com.quavolix.app.lofareplay.PistesTs;
import com.quavolix.app.telephone.reglages.PageGuideTv;

import kotlin.jvm.functions.Function1;

/** Callbacks of several classes, told apart by their kind; each hands its value to its owner's entry point. */
public final class FluxWrapper implements Function1 {
    private final Object captured;
    private final byte kind;

    /**
     * captured is typed Object, so an owner that does not match the kind shows up only as a
     * ClassCastException when invoke runs.
     */
    public FluxWrapper(Object captured, byte kind) {
        this.captured = captured;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        // Kinds other than 8, 19 and 24 throw IllegalStateException on each call; kind 3, for
        // example, gives "kind 3".
        switch (this.kind) {
            case 8:
                return MemoireDecodeur.lireValeur((MemoireDecodeur) this.captured, (String) value);
            case 19:
                return PageGuideTv.apresMesGuides((PageGuideTv) this.captured, (Boolean) value);
            case 24:
                return PistesTs.alimenterRef((PistesTs) this.captured, (byte[]) value);
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
