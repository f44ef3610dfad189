/*
 * Joins three pieces of text into one string.
 */
package unnamed;

public final class Concatenation {
    private Concatenation() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
