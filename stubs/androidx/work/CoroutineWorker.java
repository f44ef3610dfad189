/*
 * Stand-in for androidx.work's CoroutineWorker (androidx.work is not served here): the type and the
 * cancellation hook the project's dispatch task calls; no work runs here, so it has nothing to stop.
 */
package androidx.work;

public abstract class CoroutineWorker {
    public static void a(CoroutineWorker worker) {
    }
}
