/*
 * Rules for when a stored clock value must be read again and which failures while reading it are
 * expected.
 */
package com.quavolix.app.lofareplay;

import java.io.IOException;

public final class RegleHorloge {

    public static final RegleHorloge INSTANCE = new RegleHorloge();

    public static final long AGE_MAX_MS = 3600000;

    private RegleHorloge() {
    }

    // Âge inconnu, négatif ou d'une heure au moins
    public final boolean aRelire(Long ageMs) {
        return ageMs == null || ageMs.longValue() < 0 || ageMs.longValue() >= AGE_MAX_MS;
    }

    public final boolean echecAttendu(Throwable e) {
        // Only illegal-state, I/O and number-format failures are treated as expected; every other
        // Throwable gives false.
        return (e instanceof IllegalStateException) || (e instanceof IOException) || (e instanceof NumberFormatException);
    }
}
