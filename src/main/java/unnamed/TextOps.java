/*
 * String helpers with an ignoreCase flag, handing on to the Kotlin standard library.
 */
package unnamed;

import kotlin.text.StringsKt;

/**
 * Static string helpers that hand straight on to Kotlin's StringsKt, passing ignoreCase through
 * where it is given; each takes the text as its first argument.
 */
public final class TextOps {
    private TextOps() {
    }

    public static boolean startsWith(String texte, String prefixe, boolean ignoreCase) {
        return StringsKt.startsWith(texte, prefixe, ignoreCase);
    }

    public static String replace(String texte, String ancien, String nouveau, boolean ignoreCase) {
        return StringsKt.replace(texte, ancien, nouveau, ignoreCase);
    }

    public static boolean contains(CharSequence texte, CharSequence autre, boolean ignoreCase) {
        return StringsKt.contains(texte, autre, ignoreCase);
    }

    /**
     * Either argument may be null: two nulls count as equal, and one null against a string counts
     * as different.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return StringsKt.equals(a, b, true);
    }

    public static CharSequence trim(CharSequence texte) {
        // Strips leading and trailing characters that Kotlin's isWhitespace accepts, a wider set
        // than Java's String.trim removes.
        return StringsKt.trim(texte);
    }
}
