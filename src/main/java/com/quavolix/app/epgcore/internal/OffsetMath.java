/*
 * Estimates a constant clock offset in milliseconds. It takes the median of the observed offsets,
 * checks that most observations lie close to it, and rounds it to a multiple of half an hour.
 */
package com.quavolix.app.epgcore.internal;

import java.util.List;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;

/**
 * Calcul d'offset, arrondi à la demi-heure.
 */
public final class OffsetMath {

    public static final OffsetMath INSTANCE = new OffsetMath();

    private OffsetMath() {}

    private static final long HALF_HOUR = 1800000L;
    private static final long TOLERANCE = 600000L;

    /**
     * L'offset constant des observations quand une grande majorité s'y
     * tient, sinon null.
     */
    public final Long constantOffset(List<Long> offsets) {
        offsets.getClass();
        // Fewer than 20 observations are not enough to decide.
        if (offsets.size() < 20) return null;
        List<Long> tries = CollectionUtils.sorted(offsets);
        // Middle element of the sorted copy; for an even count this is the upper of the two middle
        // values.
        long mediane = tries.get(tries.size() / 2).longValue();
        int dedans = 0;
        for (long x : tries) {
            if (Math.abs(x - mediane) <= TOLERANCE) {
                dedans += 1;
                if (dedans < 0) ArrayUtils.throwCountOverflow();
            }
        }
        // At least 70% must lie within TOLERANCE (10 minutes) of the median: 14 of 20 passes, 13
        // does not.
        if (dedans * 10 < tries.size() * 7) return null;
        // A median of 3,540,000 ms (59 min) divides to about 1.97 half hours and rounds to
        // 3,600,000. Since results are multiples of HALF_HOUR, the null branch below only catches
        // a rounded offset of zero.
        Long arrondi = Math.round(((double) mediane) / 1800000.0) * HALF_HOUR;
        return (Math.abs(arrondi.longValue()) < HALF_HOUR) ? null : arrondi;
    }
}
