/*
 * Parses a whole number in the given radix, or gives null, through the Kotlin standard library.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class NumberUtil {
    private NumberUtil() {
    }

    public static Integer parseIntOrNull(int radix, String texte) {
        return StringsKt.toIntOrNull(texte, radix);
    }
}
