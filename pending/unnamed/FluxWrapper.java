package unnamed;

import com.quavolix.app.decodeur.MemoireDecodeur;
import com.quavolix.app.lofareplay.PistesTs;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument callback: 8 reads a stored decoder value by its key (MemoireDecodeur.lireValeur),
 * 24 hands a whole TS packet to PistesTs.alimenterRef.
 */
public final class FluxWrapper implements Function1<Object, Object> {
    private final Object source;
    private final byte genre;

    public FluxWrapper(Object source, byte genre) {
        this.source = source;
        this.genre = genre;
    }

    @Override
    public Object invoke(Object valeur) {
        switch (genre) {
            case 8:
                return MemoireDecodeur.lireValeur((MemoireDecodeur) source, (String) valeur);
            case 24:
                return PistesTs.alimenterRef((PistesTs) source, (byte[]) valeur);
            default:
                throw new IllegalStateException("genre " + genre);
        }
    }
}
