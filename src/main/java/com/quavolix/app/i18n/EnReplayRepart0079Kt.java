/*
 * Holds the English text for a replay-after-jump notice as one immutable single-entry map, created
 * when the class initialises.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReplayRepart0079Kt {
    private static final Map<String, String> EN_REPLAY_REPART_0079;

    static {
        Map map = Collections.singletonMap("Replay : après un saut, la lecture repart normalement, sans accélération ni son coupé ; elle reprend à la minute la plus proche.", "Replay: after a jump, playback restarts normally, with no fast-forward and no muted sound; it resumes at the nearest minute.");
        map.getClass();
        EN_REPLAY_REPART_0079 = map;
    }

    public static final Map<String, String> getEN_REPLAY_REPART_0079() {
        // Every caller gets this one shared map, and singletonMap rejects writes to it.
        return EN_REPLAY_REPART_0079;
    }
}
