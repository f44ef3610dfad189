/*
 * Gives the label of a genre, to join the « Ce soir » genres into one line. The kind is the
 * caller's tag for this function.
 */
package unnamed;

import com.quavolix.app.telephone.reglages.PageGuideTv;
import com.quavolix.app.tonight.Genre;

import kotlin.jvm.functions.Function1;

public final class GenreLabel implements Function1<Genre, CharSequence> {
    public GenreLabel(byte kind) {
    }

    @Override
    public CharSequence invoke(Genre genre) {
        return PageGuideTv.libelleGenre(genre);
    }
}
