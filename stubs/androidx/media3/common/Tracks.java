// Stand-in for media3's Tracks, which no registry here serves: the groups of tracks of what plays.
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
        public final int type;
        public final int length;
        private final Format[] formats;
        private final boolean[] selected;

        public Group(int type, Format[] formats, boolean[] selected) {
            this.type = type;
            this.length = formats.length;
            this.formats = formats;
            this.selected = selected;
        }

        public Format getTrackFormat(int index) {
            return formats[index];
        }

        public boolean isTrackSelected(int index) {
            return selected[index];
        }

        public boolean isSelected() {
            for (boolean s : selected) if (s) return true;
            return false;
        }
    }
}
