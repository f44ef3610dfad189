/*
 * Holds one French-to-English pair saying that Replay and the Guide share the live-rewind player,
 * stored as an immutable single-entry map.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReplayUnique0078Kt {
    private static final Map<String, String> EN_REPLAY_UNIQUE_0078;

    static {
        // The French key wraps the phrase in guillemets and the English does not, so lookups must
        // use the French form exactly.
        Map map = Collections.singletonMap("Replay : la page Replay et le Guide lisent maintenant les émissions avec le même moteur que « reculer dans le direct ».", "Replay: the Replay page and the Guide now play programmes with the same engine as going back in live TV.");
        map.getClass();
        EN_REPLAY_UNIQUE_0078 = map;
    }

    public static final Map<String, String> getEN_REPLAY_UNIQUE_0078() {
        return EN_REPLAY_UNIQUE_0078;
    }
}
