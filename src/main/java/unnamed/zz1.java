/*
 * Removes the common indentation of a multi-line text, handing on to the Kotlin standard library.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class zz1 {
    private zz1() {
    }

    public static String K(String texte) {
        return StringsKt.trimIndent(texte);
    }
}
