// Stand-in for media3's MappingTrackSelector, which no registry here serves: the tracks of each
// renderer that a selection is made from.
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackGroup;

public abstract class MappingTrackSelector {
    public static final class MappedTrackInfo {
        private final TrackGroup[][] rendererTrackGroups;

        public MappedTrackInfo(TrackGroup[][] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTrackGroups.length;
        }

        public TrackGroup[] getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }
}
