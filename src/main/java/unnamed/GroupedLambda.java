/*
 * Built with genre 14, it routes a Throwable to CorrectionSon.ignorerErreur and returns that
 * method's result; the genre is its only state.
 */
package unnamed;

import com.quavolix.app.synchroimageson.CorrectionSon;

import kotlin.jvm.functions.Function1;

/** A callback on a throwable (case 14: CorrectionSon.ignorerErreur, which ignores it). */
public final class GroupedLambda implements Function1<Object, Object> {
    private final byte genre;

    public GroupedLambda(byte genre) {
        this.genre = genre;
    }

    @Override
    public Object invoke(Object valeur) {
        // Other genres throw IllegalStateException when invoked; with genre 14, a value that is
        // not a Throwable fails the cast.
        switch (genre) {
            case 14:
                return CorrectionSon.ignorerErreur((Throwable) valeur);
            default:
                throw new IllegalStateException("genre " + genre);
        }
    }
}
