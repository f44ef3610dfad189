/*
 * Wraps a captured target and a tag as a one-argument function; each call casts the target and
 * passes the message on as a String.
 */
package unnamed;

import com.quavolix.app.moteur2.CadenceMoteur2;

import kotlin.jvm.functions.Function1;

/** A message for the engine's screen (case 13: CadenceMoteur2.accesAlerterDepuis). */
public final class CadenceCallback implements Function1<Object, Object> {
    private final Object cible;
    private final byte genre;

    public CadenceCallback(Object cible, byte genre) {
        this.cible = cible;
        this.genre = genre;
    }

    @Override
    public Object invoke(Object message) {
        switch (genre) {
            case 13:
                return CadenceMoteur2.accesAlerterDepuis((CadenceMoteur2) cible, (String) message);
            // Any tag other than 13 fails only when the function is called, not when it is built.
            default:
                throw new IllegalStateException("genre " + genre);
        }
    }
}
