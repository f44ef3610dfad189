// Stand-in for media3's ExoTrackSelection, which no registry here serves: only the definition of a
// selection (a group and the chosen tracks in it).
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackGroup;

public interface ExoTrackSelection {
    final class Definition {
        public final TrackGroup mediaTrackGroup;
        public final int[] tracks;

        public Definition(TrackGroup mediaTrackGroup, int... tracks) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.tracks = tracks;
        }
    }
}
