// Stand-in for media3's Assertions, which no registry here serves: the argument check that is called.
package androidx.media3.common.util;

public final class Assertions {
    private Assertions() {}

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }
}
