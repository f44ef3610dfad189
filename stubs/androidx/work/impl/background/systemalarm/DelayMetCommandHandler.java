/*
 * Stand-in for androidx.work's DelayMetCommandHandler (androidx.work is not served here): the type
 * and the two steps the project's runner calls; no work runs here, so they do nothing.
 */
package androidx.work.impl.background.systemalarm;

public class DelayMetCommandHandler {
    public static void a(DelayMetCommandHandler handler) {
    }

    public static void b(DelayMetCommandHandler handler) {
    }
}
