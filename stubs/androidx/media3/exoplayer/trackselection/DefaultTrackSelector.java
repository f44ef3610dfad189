// Stand-in for media3's DefaultTrackSelector, which no registry here serves: picks the video track,
// the first supported video track of the first group that has one.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;
import android.util.Pair;
import androidx.media3.common.C;
import androidx.media3.common.TrackGroup;

public class DefaultTrackSelector extends MappingTrackSelector {
    /** The selection constraints; the stand-in keeps only whether tunneled playback is on (off). */
    public static final class Parameters {
        public static final Parameters DEFAULT = new Parameters();

        public final boolean tunnelingEnabled = false;
    }

    /** Format support level at which a track can be played. */
    private static final int FORMAT_HANDLED = 4;

    protected final Context context;

    public DefaultTrackSelector(Context context) {
        this.context = context;
    }

    public Parameters getParameters() {
        return Parameters.DEFAULT;
    }

    protected Pair<ExoTrackSelection.Definition, Integer> selectVideoTrack(MappedTrackInfo mappedTrackInfo,
            int[][][] rendererFormatSupports, int[] rendererMixedMimeTypeAdaptationSupports, Parameters params,
            String selectedAudioLanguage) {
        for (int renderer = 0; renderer < mappedTrackInfo.getRendererCount(); renderer++) {
            TrackGroup[] groups = mappedTrackInfo.getTrackGroups(renderer);
            for (int g = 0; g < groups.length; g++) {
                if (groups[g].type != C.TRACK_TYPE_VIDEO) continue;
                for (int t = 0; t < groups[g].length; t++) {
                    if ((rendererFormatSupports[renderer][g][t] & 7) == FORMAT_HANDLED) {
                        return Pair.create(new ExoTrackSelection.Definition(groups[g], t), renderer);
                    }
                }
            }
        }
        return null;
    }
}
