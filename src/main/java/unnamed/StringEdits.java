/*
 * Replaces every occurrence of one character, handing on to the Kotlin standard library.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class StringEdits {
    private StringEdits() {
    }

    public static String replace(String texte, char ancien, char nouveau) {
        return StringsKt.replace(texte, ancien, nouveau, false);
    }
}
