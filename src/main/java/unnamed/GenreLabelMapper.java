/*
 * The kind fixed at construction picks both the owner method and the input type expected: a String
 * for FiltreLarge.likeClause, a Map.Entry for parRang and parSource, a FusionLecture.Ligne for
 * parDebut, parFin and parTitre, and a Number for HorlogeLofa.recalageParDefaut.
 */
package unnamed;

import com.quavolix.app.epgcore.internal.FusionLecture;
import com.quavolix.app.lofareplay.HorlogeLofa;
import com.quavolix.app.recherche.FiltreLarge;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/** Sort keys, SQL clauses and defaults of several classes, told apart by their kind; each hands on to its owner. */
public final class GenreLabelMapper implements Function1 {
    private final byte kind;

    public GenreLabelMapper(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        // Only kinds 2, 5 to 9 and 29 are handled; any other kind throws IllegalStateException
        // each time invoke runs.
        switch (this.kind) {
            case 2:
                return FiltreLarge.likeClause((String) value);
            case 5:
                return FusionLecture.parRang((Map.Entry) value);
            case 6:
                return FusionLecture.parSource((Map.Entry) value);
            case 7:
                return FusionLecture.parDebut((FusionLecture.Ligne) value);
            case 8:
                return FusionLecture.parFin((FusionLecture.Ligne) value);
            case 9:
                return FusionLecture.parTitre((FusionLecture.Ligne) value);
            case 29:
                // Any Number is narrowed with longValue, so an Integer 5 arrives as 5L and a
                // Double 2.9 as 2L.
                return HorlogeLofa.recalageParDefaut(((Number) value).longValue());
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
