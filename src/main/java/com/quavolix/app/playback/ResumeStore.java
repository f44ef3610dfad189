/*
 * Keeps per-profile playback state in the preferences that Profils provides. save derives the
 * stored position and the watched flag through Companion, skips writes that would change nothing
 * and schedules a backup after each write. The readers clamp negative values and expose progress
 * as a fraction.
 */
package com.quavolix.app.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.backup.BackupCoordinator;
import com.quavolix.app.profils.Profils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.MathUtils;

/*
 * Positions de reprise, durées, états vus et derniers enfants, sous des clés
 * préfixées par providerKey.
 * */
public final class ResumeStore {
    private final Context context;
    private final SharedPreferences preferences;
    private final String providerKey;
    public static final double WATCHED_FRACTION = 0.92;
    public static final long RESUME_REWIND_MS = 5_000L;
    public static final Companion Companion = new Companion(null);
    
    public ResumeStore(Context context, String providerKey) {
        context.getClass();
        providerKey.getClass();
        this.providerKey = providerKey;
        this.context = context.getApplicationContext();
        Profils profils = Profils.INSTANCE;
        Context applicationContext = this.context;
        applicationContext.getClass();
        this.preferences = profils.prefs(applicationContext, "quavolix_resume");
    }

    private String key(String itemId, String contentId) {
        return providerKey + ":" + itemId + ":" + contentId;
    }

    // Dernière position vue, bornée à 0.
    public long position(String itemId, String contentId) {
        itemId.getClass();
        contentId.getClass();
        long n = preferences.getLong(key(itemId, contentId), 0L);
        return n < 0L ? 0L : n;
    }

    public long duration(String filmId, String episodeId) {
        // Enregistrée avec la position.
        long n = preferences.getLong("dur:" + key(filmId, episodeId), 0L);
        return n < 0L ? 0L : n;
    }

    public void save(String filmId, String contentId, long positionMs, long durationMs) {
        filmId.getClass();
        contentId.getClass();
        // When the position counts as watched, retained stays 0, so a finished item starts over
        // from the beginning.
        long retained = 0;
        // A negative position or a non-positive duration is ignored and nothing is written.
        if (positionMs < 0L || durationMs <= 0L) {
            return;
        }
        Companion companion = Companion;
        boolean watchedPosition = companion.isWatchedPosition(positionMs, durationMs);
        if (!watchedPosition) {
            retained = companion.retainedPosition(positionMs, durationMs);
        }
        boolean wasWatched = isWatched(filmId, contentId);
        // The -1 default never equals retained, which is always 0 or more, so a missing entry
        // always gets written. The watched flag is only ever set here and never cleared.
        if (preferences.getLong(key(filmId, contentId), -1L) == retained &&
            duration(filmId, contentId) == durationMs &&
            (wasWatched || !watchedPosition)) {
               return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key(filmId, contentId), retained);
        edit.putLong("dur:" + key(filmId, contentId), durationMs);
        if (watchedPosition) {
            edit.putBoolean("watched:" + key(filmId, contentId), true);
        }
        edit.apply();
        Context context = this.context;
        context.getClass();
        // Every write schedules a backup, using the application context kept from the constructor.
        BackupCoordinator.INSTANCE.schedule(context);
    }

    public boolean isWatched(String filmId, String contentId) {
        filmId.getClass();
        contentId.getClass();
        return preferences.getBoolean("watched:" + key(filmId, contentId), false);
    }

    public Float progress(String filmId, String contentId) {
        long position = position(filmId, contentId);
        long duration = duration(filmId, contentId);
        // A stored position of 0, which is also what a watched item gets, gives null. Example:
        // 600,000 of 6,000,000 gives 0.1. A tiny ratio such as 1 of 1,000,000 is raised to 0.01.
        if (position <= 0L || duration <= 0L) {
            return null;
        }
        float raw = (float) position / (float) duration;
        return Float.valueOf(MathUtils.clamp(
            raw,
            0.01F,
            1.0F
        ));
    }

    public String lastChild(String filmId, String contentId) {
        filmId.getClass();
        contentId.getClass();
        return preferences.getString("child:" + key(filmId, contentId), null);
    }

    public void rememberChild(String filmId, String contentId, String childId) {
        filmId.getClass();
        contentId.getClass();
        childId.getClass();
        preferences.edit().putString("child:" + key(filmId, contentId), childId).apply();
        Context context = this.context;
        context.getClass();
        BackupCoordinator.INSTANCE.schedule(context);
    }

    /**
     * Only the position and duration are removed. The watched flag and the last child stay.
     */
    public void forgetPosition(String filmId, String contentId) {
        filmId.getClass();
        contentId.getClass();
        preferences.edit()
            .remove(key(filmId, contentId))
            .remove("dur:" + key(filmId, contentId))
            .apply();
        Context context = this.context;
        context.getClass();
        BackupCoordinator.INSTANCE.schedule(context);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        // Vu à 92 % ou quand il reste moins de min(30 s, 5 %) de la durée.
        public boolean isWatchedPosition(long positionMs, long durationMs) {
            if (durationMs <= 0L || positionMs < 0L) {
                return false;
            }
            // Example: for 3,600,000 ms the tail is 30,000, and the thresholds are 3,312,000 (92
            // %) and 3,570,000, so 3,312,000 already counts as watched. For 300,000 ms the tail is
            // 15,000.
            long remaining = Math.min(
                30000L,
                durationMs / 20L
            );

            return positionMs >= durationMs * ResumeStore.WATCHED_FRACTION ||
                positionMs >= durationMs - remaining;
        }

        /**
         * Resume starts 5 seconds early, floored at 0. Example: 65,000 gives 60,000 and 3,000
         * gives 0.
         */
        public long resumeStart(long positionMs) {
            long reprise = positionMs - ResumeStore.RESUME_REWIND_MS;
            return reprise < 0L ? 0L : reprise;
        }

        /**
         * A position inside the final min(30 s, 5 %) returns 0, and a position past the duration
         * is clamped to it. save only calls this when the position is not already watched.
         */
        public long retainedPosition(long positionMs, long durationMs) {
            if (durationMs <= 0L || positionMs < 0L) {
                return 0L;
            }

            long remaining = Math.min(
                30000L,
                durationMs / 20L
            );
            if (positionMs >= durationMs - remaining) {
                return 0L;
            }
            if (positionMs <= durationMs) {
                return positionMs;
            }
            return durationMs;
        }
    }
}
