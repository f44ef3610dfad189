/*
 * Static text helpers, most handing straight on to Kotlin's StringsKt. A few add steps of their
 * own: isEmpty accepts null, the defaults-mask overloads of split and indexOf turn a set bit into
 * Kotlin's default argument, and replaceChars chains four single-character replacements. Argument
 * order differs between helpers (take, repeat and replaceRange put a number first), so check each
 * signature when calling.
 */
package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/** Text helpers of the Kotlin standard library. */
public final class StringUtils {
    private StringUtils() {
    }

    public static CharSequence trim(String text) {
        // The cast selects the CharSequence overload, so the result is a CharSequence rather than
        // a String.
        return StringsKt.trim((CharSequence) text);
    }

    public static CharSequence trimEnd(String text) {
        return StringsKt.trimEnd((CharSequence) text);
    }

    public static String trimEnd(String text, char character) {
        return StringsKt.trimEnd(text, character);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /**
     * Unlike isBlank, this accepts null and treats it as empty; text of only spaces is not empty
     * here.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean contains(CharSequence text, char character) {
        return StringsKt.contains(text, character, false);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(text, suffix, ignoreCase);
    }

    public static boolean equals(String text, String other, boolean ignoreCase) {
        return StringsKt.equals(text, other, ignoreCase);
    }

    public static boolean equalsIgnoreCase(String text, String other) {
        return StringsKt.equals(text, other, true);
    }

    public static String substringBefore(String text, char delimiter) {
        // With no missing value given, the whole text comes back when the delimiter is absent:
        // substringBefore("abc", '/') gives "abc".
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static String substringBefore(String text, char delimiter, String missing) {
        return StringsKt.substringBefore(text, delimiter, missing);
    }

    public static String substringBefore(String text, String delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static String substringBeforeLast(String text, char delimiter) {
        // Cuts at the last delimiter: "a.b.c" with '.' gives "a.b"; with no delimiter the text
        // comes back unchanged.
        return StringsKt.substringBeforeLast(text, delimiter, text);
    }

    public static String substringAfter(String text, char delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    public static String substringAfter(String text, String delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    public static String substringAfterLast(String text, char delimiter) {
        // Keeps what follows the last delimiter: "a/b/c" with '/' gives "c"; with no delimiter the
        // whole text comes back.
        return StringsKt.substringAfterLast(text, delimiter, text);
    }

    public static String substringAfterLast(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    public static String removePrefix(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    public static String removeSuffix(String text, CharSequence suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }

    /** Splits on the characters; a set bit 4 of {@code defaults} means no limit. */
    public static List<String> split(CharSequence text, char[] delimiters, int limit, int defaults) {
        // For example, limit 2 with defaults 0 splits "a,b,c" on ',' into [a, b,c]; with defaults
        // 4 the limit is dropped and the result is [a, b, c].
        return StringsKt.split(text, delimiters, false, (defaults & 4) != 0 ? 0 : limit);
    }

    public static List<String> split(CharSequence text, String[] delimiters) {
        // Limit 0 means no limit. When two delimiters match at the same position, the one earlier
        // in the array is used.
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static List<String> lines(CharSequence text) {
        return StringsKt.lines(text);
    }

    /** Index of the character; bit 2 of {@code defaults} set means from the start. */
    public static int indexOf(CharSequence text, char character, int startIndex, int defaults) {
        // A set bit 2 ignores startIndex: in "abcab", looking for 'b' from 3 gives 4 with defaults
        // 0 but 1 with defaults 2.
        return StringsKt.indexOf(text, character, (defaults & 2) != 0 ? 0 : startIndex, false);
    }

    /** Index of the string; bit 2 of {@code defaults} set means from the start. */
    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase, int defaults) {
        return StringsKt.indexOf(text, other, (defaults & 2) != 0 ? 0 : startIndex, ignoreCase);
    }

    /**
     * n comes before the text. A negative n throws IllegalArgumentException, and an n past the
     * length returns the whole text.
     */
    public static String take(int n, String text) {
        return StringsKt.take(text, n);
    }

    public static String takeLast(int n, String text) {
        return StringsKt.takeLast(text, n);
    }

    public static Character firstOrNull(CharSequence text) {
        return StringsKt.firstOrNull(text);
    }

    public static String repeat(int n, CharSequence text) {
        // A negative n throws IllegalArgumentException; zero gives an empty string.
        return StringsKt.repeat(text, n);
    }

    public static CharSequence replaceRange(int startIndex, CharSequence text, int endIndex, CharSequence replacement) {
        // Replaces from startIndex up to but not including endIndex: replaceRange(1, "abcd", 3,
        // "X") gives "aXd".
        return StringsKt.replaceRange(text, startIndex, endIndex, replacement);
    }

    public static String replaceChar(String text, char oldChar, String replacement) {
        // The character becomes a one-character string so it can be replaced by text of any
        // length; an empty replacement deletes it.
        return StringsKt.replace(text, String.valueOf(oldChar), replacement, false);
    }

    public static String replaceChars(String text, char first, char second, char third, char fourth, char newChar) {
        String resultat = text;
        // Each of the four characters is replaced in turn on the running result, so "a-b_c" with
        // '-' and '_' among them and newChar '/' becomes "a/b/c".
        for (char c : new char[]{first, second, third, fourth}) resultat = StringsKt.replace(resultat, c, newChar, false);
        return resultat;
    }

    public static void requireNonNegativeLimit(int limit) {
        // Throws IllegalArgumentException for a negative limit, the same check that split applies.
        StringsKt.requireNonNegativeLimit(limit);
    }
}
