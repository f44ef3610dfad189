/*
 * A match of a regular expression (kotlin.text.MatchResult under another name), with the prefix
 * and suffix tests of the Kotlin standard library.
 */
package unnamed;

import kotlin.text.StringsKt;

public interface TextMatch {
    static boolean startsWith(String texte, String prefixe, boolean ignoreCase) {
        return StringsKt.startsWith(texte, prefixe, ignoreCase);
    }

    static boolean endsWith(String texte, String suffixe, boolean ignoreCase) {
        return StringsKt.endsWith(texte, suffixe, ignoreCase);
    }
}
