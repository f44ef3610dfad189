// Stand-in for media3's Timeline, which no registry here serves: the windows of what plays. The
// stand-in player plays one item, so its timeline is empty or holds one window.
package androidx.media3.common;

public class Timeline {
    public static final Timeline EMPTY = new Timeline(0);

    private final int windowCount;

    protected Timeline(int windowCount) {
        this.windowCount = windowCount;
    }

    public final boolean isEmpty() {
        return windowCount == 0;
    }

    public int getWindowCount() {
        return windowCount;
    }
}
