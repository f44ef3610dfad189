// Stand-in for media3's ListenerSet, which no registry here serves: only the event handed to each
// listener.
package androidx.media3.common.util;

public final class ListenerSet<T> {
    private ListenerSet() {
    }

    public interface Event<T> {
        void invoke(T listener);
    }
}
