/*
 * Listens to selection changes in the channel list. On each change it stores the new index and
 * repaints the old and new rows, then hands a heavier refresh to `KeyRepeat.settle`.
 * `rafraichirSelection` is that refresh. It invalidates the list, moves the modern guide's
 * selection, updates the focused programme from the row programmes keyed by external id, and
 * refreshes the preview card. It does this only while the page is not released and the index is
 * still within the channels.
 */
package com.quavolix.app.ui.tv;

import android.view.View;
import android.widget.AdapterView;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.common.KeyRepeat;

import unnamed.PageAction;
import kotlin.Unit;

public final class SelectionChaineTv implements AdapterView.OnItemSelectedListener {
    final TvPage page;

    public SelectionChaineTv(TvPage tvPage) {
        this.page = tvPage;
    }

    public static Unit rafraichirApresSelection(TvPage tvPage) {
        return rafraichirSelection(tvPage);
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Ignores out-of-range positions, such as -1 or a position left over after the channel
        // list shrank.
        if (position < 0 || position >= this.page.getChannels$app().size()) {
            return;
        }
        // The previous index is read before it is overwritten, so both rows can be repainted. For
        // example, moving from 2 to 3 repaints rows 2 and 3.
        int previous = this.page.getChannelIndex$app();
        this.page.setChannelIndex$app(position);
        TvPage.ChannelAdapter channelAdapter = this.page.getChannelAdapter$app();
        if (channelAdapter != null) {
            channelAdapter.repaint(previous);
            channelAdapter.repaint(position);
        }
        // The heavier refresh is not run inline. It is given to `KeyRepeat.settle` as a
        // `PageAction`.
        KeyRepeat.INSTANCE.settle(this.page, new PageAction(this.page, (byte) 11));
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private static final Unit rafraichirSelection(TvPage page) {
        // The release flag and the range are checked again because this refresh runs separately
        // from the selection event. If either check fails, it only returns `Unit`.
        if (!page.getReleased$app() && page.getChannelIndex$app() >= 0 && page.getChannelIndex$app() < page.getChannels$app().size()) {
            page.getChannelList$app().invalidateViews();
            ModernTvGuideView modernGuideView = page.getModernGuide$app();
            if (modernGuideView != null) {
                modernGuideView.updateSelection(page.getChannelIndex$app(), page.getPlayingChannelIndex$app());
            }
            CatalogItem focusedChannel = page.getChannels$app().get(page.getChannelIndex$app());
            // The focused channel's programmes are looked up in `rowPrograms` by its external id,
            // not by its index.
            TvPageGuideKt.updateModernFocusedProgram(page, page.getChannelIndex$app(), focusedChannel, page.getRowPrograms$app().get(focusedChannel.getExternalId()));
            TvPageApercuKt.majApercuCarte(page);
        }
        return Unit.INSTANCE;
    }
}
