/*
 * Moves a replay player's EPG view by one day from a captured position. Kind 0 goes to the
 * previous day, and any other kind goes to the next day.
 */
package unnamed;

import com.quavolix.app.lofareplay.LofaReplayEpgKt;
import com.quavolix.app.lofareplay.LofaReplayLecteur;
import kotlin.jvm.functions.Function0;

public final class ReplayEpgAction implements Function0 {
    public final byte kind;
    public final LofaReplayLecteur player;
    public final long position;

    public ReplayEpgAction(LofaReplayLecteur player, long position, byte kind) {
        this.kind = kind;
        this.player = player;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        byte kind = this.kind;
        long position = this.position;
        LofaReplayLecteur player = this.player;
        // Any nonzero kind, including negative values, selects the next-day move.
        switch (kind) {
            case 0:
                return LofaReplayEpgKt.epgJourPrecedent(player, position);
            default:
                return LofaReplayEpgKt.epgJourSuivant(player, position);
        }
    }
}
