/*
 * Holds one French release note on which kinds of device the store offers the app to, with its
 * English text. It sits in an immutable single-entry map exposed by a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0130Kt {
    private static final Map<String, String> EN_REFERENCE_0130 = Collections.singletonMap("TvZapeo est réservée aux TV, tablettes et ordinateurs : Google Play ne la propose plus aux téléphones.", "TvZapeo is for TVs, tablets and computers only: Google Play no longer offers it for phones.");

    public static final Map<String, String> getEN_REFERENCE_0130() {
        return EN_REFERENCE_0130;
    }
}
