/*
 * A one-case Function1: built with genre 19, it turns each Map.Entry into text through
 * MemoireDecodeur.formaterEntree.
 */
package unnamed;

import com.quavolix.app.decodeur.MemoireDecodeur;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/** Writes one rule entry as text (case 19: MemoireDecodeur.formaterEntree, "key=value"). */
public final class FormatEntree implements Function1<Object, Object> {
    private final byte genre;

    public FormatEntree(byte genre) {
        this.genre = genre;
    }

    @Override
    public Object invoke(Object entree) {
        // Any other genre fails only when invoked, not at construction; genre 4 throws
        // IllegalStateException "genre 4".
        switch (genre) {
            case 19:
                return MemoireDecodeur.formaterEntree((Map.Entry) entree);
            default:
                throw new IllegalStateException("genre " + genre);
        }
    }
}
