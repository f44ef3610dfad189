/*
 * Decides which programmes can be replayed: a programme must have ended and must have started
 * within a window of N days before now, where N is at least 1.
 */
package com.quavolix.app.epg;

public final class RegleArchive {
    public static final RegleArchive INSTANCE = new RegleArchive();
    public static final long JOUR_MS = 86400000L;

    /**
     * A count of zero or less is treated as one day.
     */
    public static final int joursEffectifs(int jours) {
        if (jours <= 0) {
            return 1;
        }
        return jours;
    }

    /**
     * With jours 0 and now 100,000,000, the earliest allowed start is 100,000,000 − 86,400,000 =
     * 13,600,000; the product is computed in long arithmetic.
     */
    public static final long debutMinimum(int jours, long maintenant) {
        return maintenant - (joursEffectifs(jours) * JOUR_MS);
    }

    private RegleArchive() {
    }

    // A programme can be replayed once it has ended, if it started within the catch-up window
    public static final boolean revoyable(long debut, long fin, Integer num, long maintenant) {
        // A null day count always refuses, and a programme whose stop is not after its start is
        // never replayable.
        return num != null && fin > debut && fin <= maintenant && debut >= debutMinimum(num, maintenant);
    }
}
