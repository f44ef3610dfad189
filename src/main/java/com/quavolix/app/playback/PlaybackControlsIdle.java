/*
 * Hides playback controls after 8 seconds without interaction, unless a blocking condition holds.
 * touch cancels the pending hide and schedules a fresh one through the injected schedule callback.
 * The blocking condition is checked both when scheduling and again when the task runs.
 */
package com.quavolix.app.playback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PlaybackControlsIdle {
    public static final long DELAY_MS = 8000L;
    public static final Companion Companion = new Companion(null);
    private final Function2 schedule;
    private final Function1 unschedule;
    private final Function0 blocked;
    private final Function0 hide;
    private final Runnable task;

    public PlaybackControlsIdle(
        Function2 schedule,
        Function1 unschedule,
        Function0 blocked,
        Function0 hide
    ) {
        schedule.getClass();
        unschedule.getClass();
        blocked.getClass();
        hide.getClass();

        this.schedule = schedule;
        this.unschedule = unschedule;
        this.blocked = blocked;
        this.hide = hide;
        // One Runnable instance is reused so that unschedule can find and remove the exact task
        // that schedule posted.
        this.task = () -> {
            if (!(Boolean) blocked.invoke()) {
                hide.invoke();
            }
        };
    }

    public void touch() {
        // Cancelling first keeps at most one hide pending, so each touch restarts the full
        // 8-second delay.
        cancel();

        if (!(Boolean) blocked.invoke()) {
            schedule.invoke(task, DELAY_MS);
        }
    }

    public void cancel() { unschedule.invoke(task); }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
