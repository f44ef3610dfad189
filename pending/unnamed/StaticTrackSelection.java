/*
 * A track selection that never changes. update ignores all playback state, the first entry of its
 * track list is always reported as selected, and the reason is 0 with no extra data.
 */
package unnamed;

import java.util.List;

public final class StaticTrackSelection extends TrackSelectionBase {
    @Override
    public final void update(long position, long bufferedDuration, long availableDuration, List queue, ChunkIterator[] mediaChunks) {
    }

    @Override
    public final int selectedIndex() {
        return 0;
    }

    @Override
    public final int selectionReason() {
        return 0;
    }

    @Override
    public final Object selectionData() {
        return null;
    }

    public StaticTrackSelection(int type, TrackGroupData group, int[] tracks) {
        super(type, group, tracks);
    }
}
