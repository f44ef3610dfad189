/*
 * Defers one of several UI or player callbacks until run() by packing a receiver, three object
 * arguments and an int into a Runnable. kind selects which static handler run() calls and how the
 * untyped fields are cast. The fields are Object, so each call site must supply values whose
 * runtime types match the casts in its branch, or run() throws ClassCastException.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Pair;

import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.opensubtitles.OpenSubtitlesClient;
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.opensubtitles.SubtitleRequest;
import com.quavolix.app.ui.marvin.guide.GuidePage;
import com.quavolix.app.ui.marvin.guide.GuidePageActionsKt;
import com.quavolix.app.ui.marvin.replay.ReplayMarvinDonneesKt;
import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage;
import com.quavolix.app.ui.settings.GuideReglagesKt;
import com.quavolix.app.ui.settings.SettingsPage;
import com.quavolix.app.vod.player.VodFullscreenPlayer;
import com.quavolix.app.vod.player.VodSousTitresKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DispatchTask implements Runnable {
    /**
     * Values 0 to 4 select named branches; 5 and any other value fall to the default
     * subtitle-results branch.
     */
    public final byte kind;
    public final Object owner;
    public final Object options;
    public final Object extra;
    public final Object items;
    public final int index;

    /**
     * Fixes kind at 5, so run() takes the default branch and passes these same arguments to
     * showSubtitleResults.
     */
    public DispatchTask(VodFullscreenPlayer owner, OpenSubtitlesSettings options, SubtitleRequest extra, List items, int index) {
        this.kind = (byte) 5;
        this.owner = owner;
        this.options = options;
        this.extra = extra;
        this.items = items;
        this.index = index;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        int index = this.index;
        Object items = this.items;
        Object extra = this.extra;
        Object options = this.options;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                GuidePageActionsKt.applyGuideSelection((GuidePage) owner, index, (GuideEntry) options, (List) items, (Map) extra);
                return;
            case 1:
                GuideReglagesKt.applyEpgSettings((SettingsPage) owner, index, (EpgManager) options, (ConnectionProfile) items, (SharedPreferences) extra);
                return;
            case 2:
                // Case 2 unpacks a Pair whose first element must be an Integer and second a
                // PeriodId. It passes index last to the listener of the forwarder's source.
                PeriodEventForwarder forwarder = (PeriodEventForwarder) owner;
                Pair pair = (Pair) options;
                LoadInfo loadInfo = (LoadInfo) items;
                LoadData loadData = (LoadData) extra;
                forwarder.source.listener.onLoadEvent((Integer) pair.first, (PeriodId) pair.second, loadInfo, loadData, this.index);
                return;
            case 3:
                ReplayMarvinDonneesKt.showReplayResults((ReplayMarvinPage) owner, index, (ArrayList) options, (Set) items, (String) extra);
                return;
            case 4:
                VodSousTitresKt.applySubtitleHit((VodFullscreenPlayer) owner, (OpenSubtitlesSettings) options, (OpenSubtitlesClient.Hit) items, (SubtitleRequest) extra, index);
                return;
            default:
                // Reached for kind 5 and for any value the switch does not list.
                VodSousTitresKt.showSubtitleResults((VodFullscreenPlayer) owner, (OpenSubtitlesSettings) options, (SubtitleRequest) extra, (List) items, index);
                return;
        }
    }

    /**
     * Both generic constructors store identical fields. They differ only in where index sits in
     * the argument list, so a caller can follow either handler's parameter order.
     */
    public DispatchTask(final Object owner, final int index, final Object options, final Object items, final Object extra, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
        this.options = options;
        this.items = items;
        this.extra = extra;
    }

    public DispatchTask(final Object owner, final Object options, final Object items, final Object extra, final int index, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.options = options;
        this.items = items;
        this.extra = extra;
        this.index = index;
    }
}
