/*
 * Holds one French-to-English pair describing live-rewind playback, built once at class load into
 * an immutable single-entry map that the getter shares.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReplayLofa0075Kt {
    private static final Map<String, String> EN_REPLAY_LOFA_0075;

    static {
        // The key has to be matched character for character, curly apostrophes and comma placement
        // included; any difference misses.
        Map map = Collections.singletonMap("Reculer dans le direct : l’image démarre avec un peu plus de réserve, et la lecture ralentit sans que ça se voie quand le fournisseur est lent, au lieu de s’arrêter.", "Going back in live TV: the picture starts with a little more reserve, and playback slows down imperceptibly when the provider is slow, instead of stopping.");
        map.getClass();
        EN_REPLAY_LOFA_0075 = map;
    }

    public static final Map<String, String> getEN_REPLAY_LOFA_0075() {
        // Returns the same instance on every call, and any attempt to modify it throws
        // UnsupportedOperationException.
        return EN_REPLAY_LOFA_0075;
    }
}
