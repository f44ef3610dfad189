/*
 * Holds one French-to-English pair for a live-rewind notice. The static block builds it once, at
 * class load, into an immutable single-entry map.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReplayLofa0074Kt {
    private static final Map<String, String> EN_REPLAY_LOFA_0074;

    static {
        // A lookup only hits if it passes this French key exactly, including the curly apostrophes
        // and the spaced colon.
        Map map = Collections.singletonMap("Reculer dans le direct : une pause, même longue, ne relance plus rien à la reprise, et le rattrapage après un saut est plus doux pour l’image.", "Going back in live TV: a pause, however long, no longer restarts anything when you resume, and catching up after a jump is gentler on the picture.");
        map.getClass();
        EN_REPLAY_LOFA_0074 = map;
    }

    public static final Map<String, String> getEN_REPLAY_LOFA_0074() {
        return EN_REPLAY_LOFA_0074;
    }
}
