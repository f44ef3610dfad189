/*
 * Builds the announcement key for a film as "f|provider|id", so ("p", "42") becomes "f|p|42". It
 * also formats epoch milliseconds as a yyyy-MM-dd day in the default time zone.
 */
package com.quavolix.app.film;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RegleAudioAnnonce {
    public static final RegleAudioAnnonce INSTANCE = new RegleAudioAnnonce();

    private RegleAudioAnnonce() {
    }

    public final String cle(String providerKey, String externalId) {
        return "f|" + providerKey + "|" + externalId;
    }

    public final String jour(long epochMillis) {
        String format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(epochMillis));
        format.getClass();
        return format;
    }
}
