/*
 * Stand-in for androidx.work's TimeLimiter (androidx.work is not served here): the type and the
 * time-out step the project's dispatch task calls; no work runs here, so it has nothing to stop.
 */
package androidx.work.impl.background.greedy;

import androidx.work.impl.StartStopToken;

public class TimeLimiter {
    public static void a(TimeLimiter limiter, StartStopToken token) {
    }
}
