/*
 * Holds a value and a genre byte from construction and does nothing until invoked, when the genre
 * picks the branch.
 */
package unnamed;

import com.quavolix.app.lecturecommune.cadence.CadenceCommune;
import com.quavolix.app.lecturecommune.cadence.TextesCadence;

import kotlin.jvm.functions.Function0;

/** Builds, when invoked, the session line of a frame-rate follow-up (case 1: TextesCadence.lambdaSeance). */
public final class SwitchFunction implements Function0<Object> {
    private final Object valeur;
    private final byte genre;

    public SwitchFunction(Object valeur, byte genre) {
        this.valeur = valeur;
        this.genre = genre;
    }

    @Override
    public Object invoke() {
        switch (genre) {
            case 1:
                // The value must be a CadenceCommune here, or the cast throws ClassCastException.
                return TextesCadence.lambdaSeance((CadenceCommune) valeur);
            default:
                // Any other genre is not caught at construction; it fails on the first invoke.
                throw new IllegalStateException("genre " + genre);
        }
    }
}
