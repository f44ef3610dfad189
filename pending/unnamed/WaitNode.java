package unnamed;

public final class WaitNode {
    public static final WaitNode SENTINEL = new WaitNode(0);
    public volatile Thread thread;
    public volatile WaitNode next;

    public WaitNode() {
        Thread current = Thread.currentThread();
        ms2.r.v(this, current);
    }

    // Creates a node that holds no thread.
    public WaitNode(int _unused) { }
}
