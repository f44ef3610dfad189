/*
 * Stand-in for androidx.work's ConstraintTrackingWorker (androidx.work is not served here): the
 * type and the two hooks the project's dispatch task calls; no work runs here, so they do nothing.
 */
package androidx.work.impl.workers;

public class ConstraintTrackingWorker {
    public static void a(Object job) {
    }

    public static void b(ConstraintTrackingWorker worker) {
    }
}
