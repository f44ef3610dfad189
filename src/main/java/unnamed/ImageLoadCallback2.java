/*
 * Defers a call on a captured owner until invoked: with genre 20 the owner is cast to
 * HoteFilmsSeries and passed to reglageOf, which is called again on every invoke.
 */
package unnamed;

import com.quavolix.app.synchroimageson.HoteFilmsSeries;

import kotlin.jvm.functions.Function0;

/** Builds a value for its owner when invoked (case 20: the picture-sound setting, HoteFilmsSeries.reglageOf). */
public final class ImageLoadCallback2 implements Function0<Object> {
    private final Object proprietaire;
    private final byte genre;

    public ImageLoadCallback2(Object proprietaire, byte genre) {
        this.proprietaire = proprietaire;
        this.genre = genre;
    }

    @Override
    public Object invoke() {
        // Any genre but 20 throws IllegalStateException naming it, for example "genre 3"; a wrong
        // owner type fails the cast.
        switch (genre) {
            case 20:
                return HoteFilmsSeries.reglageOf((HoteFilmsSeries) proprietaire);
            default:
                throw new IllegalStateException("genre " + genre);
        }
    }
}
