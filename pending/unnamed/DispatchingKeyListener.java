/*
 * Routes key events from many different screens through one View.OnKeyListener class. The byte
 * kind, picked at construction, names the screen handler, and the two stored objects are the
 * context that handler needs. onKey forwards those two objects, plus the view, key code and event,
 * to a static handler. Whatever that handler returns goes back to Android as whether the event was
 * consumed.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quavolix.app.MainActivity;
import com.quavolix.app.hote.NavigationKt;
import com.quavolix.app.messagesclient.PageMessagesClient;
import com.quavolix.app.ui.connection.ConnectionPage;
import com.quavolix.app.ui.connection.ConnectionPageFormulaireKt;
import com.quavolix.app.ui.looping.accueil.BandeAccueil;
import com.quavolix.app.ui.looping.accueil.TuileAccueil;
import com.quavolix.app.ui.looping.fiche.BoutonFiche;
import com.quavolix.app.ui.looping.fiche.FicheLooping;
import com.quavolix.app.ui.marvin.favoris.FavorisCasesKt;
import com.quavolix.app.ui.marvin.favoris.FavorisMarvinPage;
import com.quavolix.app.ui.marvin.favoris.TitreFav;
import com.quavolix.app.ui.menu.AppMenu;
import com.quavolix.app.ui.series.SeriesSaisonsKt;
import com.quavolix.app.ui.settings.PageCartes;
import com.quavolix.app.ui.settings.PanneauDetail;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageGuideKt;

import java.util.List;

public final class DispatchingKeyListener implements View.OnKeyListener {
    /**
     * Fixed for the listener's life. Values 0 to 10 pick a named case, and any other value,
     * negative ones included, falls to the TV guide button handler.
     */
    public final byte kind;
    /**
     * Untyped so one class can serve all handlers. Each case casts primary and secondary to the
     * types its handler expects, so a kind paired with the wrong objects fails with
     * ClassCastException only when a key arrives, not at construction.
     */
    public final Object primary;
    public final Object secondary;

    public DispatchingKeyListener(Object primary, Object secondary, byte kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    // kind selects which screen's key handler receives the event
    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        byte kind = this.kind;
        Object secondary = this.secondary;
        Object primary = this.primary;
        // Argument order differs by case. Case 6 takes the FrameLayout first and the MainActivity
        // second, while case 7 takes the View first and the PageCartes second, so any new case
        // must follow its own handler's parameter order.
        switch (kind) {
            case 0:
                return AppMenu.onActiveKey((AppMenu.Active) primary, (AppMenu) secondary, view, i, keyEvent);
            case 1:
                return BandeAccueil.surToucheTuile((BandeAccueil) primary, (TuileAccueil) secondary, view, i, keyEvent);
            case 2:
                return ConnectionPageFormulaireKt.onFieldKey((ConnectionPage) primary, (EditText) secondary, view, i, keyEvent);
            case 3:
                return FavorisCasesKt.onFavoriteTitleKey((FavorisMarvinPage) primary, (TitreFav) secondary, view, i, keyEvent);
            case 4:
                return FavorisCasesKt.onFavoriteKey((FavorisMarvinPage) primary, (String) secondary, view, i, keyEvent);
            case 5:
                return FicheLooping.onButtonKey((FicheLooping) primary, (BoutonFiche) secondary, view, i, keyEvent);
            case 6:
                return NavigationKt.onHostKey((FrameLayout) primary, (MainActivity) secondary, view, i, keyEvent);
            case 7:
                return PageCartes.onCardKey((View) primary, (PageCartes) secondary, view, i, keyEvent);
            case 8:
                return PageMessagesClient.onMessagesKey((List) primary, (PageMessagesClient) secondary, view, i, keyEvent);
            case 9:
                return PanneauDetail.onChoiceKey((PanneauDetail) primary, (PanneauDetail.Choix) secondary, view, i, keyEvent);
            case 10:
                return SeriesSaisonsKt.onSeasonsKey((ListView) primary, (List) secondary, view, i, keyEvent);
            default:
                return TvPageGuideKt.onGuideButtonKey((TvPage) primary, (Button) secondary, view, i, keyEvent);
        }
    }
}
