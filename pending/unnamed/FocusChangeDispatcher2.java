/*
 * Focus listener that forwards each focus change to a styling helper for one of six page types,
 * picked by kind. Each helper gets the view, the new focus state and the stored selected flag. The
 * target is cast to the page type for its kind, so kind and target must match. The second
 * constructor fixes kind to 1 for history pages.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.films.FilmPage;
import com.quavolix.app.ui.films.FilmStyleKt;
import com.quavolix.app.ui.history.HistoryPage;
import com.quavolix.app.ui.history.HistoryPageCartesKt;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.series.SeriesStyleKt;
import com.quavolix.app.ui.settings.PageCartes;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageChainesKt;
import com.quavolix.app.vod.player.VodFullscreenPlayer;
import com.quavolix.app.vod.player.VodModalesKt;

public final class FocusChangeDispatcher2 implements View.OnFocusChangeListener {
    public final byte kind;
    public final Object target;
    public final boolean selected;

    public FocusChangeDispatcher2(byte b, Object obj, boolean z) {
        this.kind = b;
        this.target = obj;
        this.selected = z;
    }

    /**
     * Shortcut for kind 1; its field writes are ordered differently from the general constructor,
     * which changes nothing because each final field is set once.
     */
    public FocusChangeDispatcher2(HistoryPage historyPage, boolean z) {
        this.kind = (byte) 1;
        this.selected = z;
        this.target = historyPage;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        byte b = this.kind;
        boolean isSelected = this.selected;
        Object obj = this.target;
        switch (b) {
            case 0:
                FilmStyleKt.applyFocusBackground((FilmPage) obj, isSelected, view, hasFocus);
                return;
            case 1:
                // Unlike the other helpers, the history helper takes the selected flag before the
                // page.
                HistoryPageCartesKt.styleActionButtonFocus(isSelected, (HistoryPage) obj, view, hasFocus);
                return;
            case 2:
                PageCartes.carteFocusChanged((PageCartes) obj, isSelected, view, hasFocus);
                return;
            case 3:
                SeriesStyleKt.applyButtonBackground((SeriesPage) obj, isSelected, view, hasFocus);
                return;
            case 4:
                TvPageChainesKt.updateEpgRowBackground((TvPage) obj, isSelected, view, hasFocus);
                return;
            // Kinds 5 and above, and negative kinds, go to the fullscreen VOD player.
            default:
                VodModalesKt.updateChoiceBackground((VodFullscreenPlayer) obj, isSelected, view, hasFocus);
                return;
        }
    }
}
