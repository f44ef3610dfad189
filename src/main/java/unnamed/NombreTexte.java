/*
 * Parses a whole number (a long) in the given radix, or gives null, through the Kotlin standard
 * library.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class NombreTexte {
    private NombreTexte() {
    }

    public static Long parseNombre(int radix, String texte) {
        return StringsKt.toLongOrNull(texte, radix);
    }
}
