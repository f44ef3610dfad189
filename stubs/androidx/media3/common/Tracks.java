// Stand-in for media3's Tracks, which no registry here serves: the groups of tracks of what plays,
// with which ones are supported and selected.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    public final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        public final int type;
        public final TrackGroup mediaTrackGroup;
        public final boolean[] trackSelected;
        private final boolean[] trackSupported;

        /**
         * Takes both arrays without checking their lengths against the track group, while media3's
         * Group throws IllegalArgumentException when either length differs from the group's
         * length.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] trackSupported, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.type = mediaTrackGroup.type;
            this.trackSupported = trackSupported;
            this.trackSelected = trackSelected;
        }

        public int getType() {
            return type;
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public Format getTrackFormat(int index) {
            return mediaTrackGroup.getFormat(index);
        }

        public boolean isTrackSupported(int index) {
            return trackSupported[index];
        }

        public boolean isTrackSelected(int index) {
            return trackSelected[index];
        }

        public boolean isSelected() {
            for (boolean s : trackSelected) if (s) return true;
            return false;
        }
    }
}
