package unnamed;

import com.quavolix.app.decodeur.MemoireDecodeur;

import kotlin.jvm.functions.Function1;

/** Reads a stored decoder value by its key (case 8: MemoireDecodeur.lireValeur). */
public final class FluxWrapper implements Function1<Object, Object> {
    private final Object source;
    private final byte genre;

    public FluxWrapper(Object source, byte genre) {
        this.source = source;
        this.genre = genre;
    }

    @Override
    public Object invoke(Object cle) {
        switch (genre) {
            case 8:
                return MemoireDecodeur.lireValeur((MemoireDecodeur) source, (String) cle);
            default:
                throw new IllegalStateException("genre " + genre);
        }
    }
}
