/*
 * Holds a value and a genre byte from construction and does nothing until invoked, when the genre
 * picks the branch.
 */
package unnamed;

import com.quavolix.app.lecturecommune.cadence.CadenceStandard;
import com.quavolix.app.lecturecommune.cadence.TextesCadence;

import kotlin.jvm.functions.Function0;

/** Builds, when invoked, the text of a retained frame rate (case 22: TextesCadence.lambdaCadence). */
public final class RegleEcouteEcran implements Function0<Object> {
    private final Object valeur;
    private final byte genre;

    public RegleEcouteEcran(Object valeur, byte genre) {
        this.valeur = valeur;
        this.genre = genre;
    }

    @Override
    public Object invoke() {
        switch (genre) {
            case 22:
                // The value must be a CadenceStandard.Retenue here, or the cast throws
                // ClassCastException.
                return TextesCadence.lambdaCadence((CadenceStandard.Retenue) valeur);
            default:
                // Any other genre is not caught at construction; it fails on the first invoke.
                throw new IllegalStateException("genre " + genre);
        }
    }
}
