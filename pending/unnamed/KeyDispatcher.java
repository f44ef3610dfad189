/*
 * Lets one View.OnKeyListener class serve many screens. Each instance pairs a target object with a
 * numeric kind. onKey uses the kind to pick one static handleKey, casts the target to the type
 * that handler takes, and returns the handler's result as the consumed flag. Both values are fixed
 * at construction, so they must match when the listener is created; a mismatch only fails, with a
 * cast error, at the first key event.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.quavolix.app.aide.AidePage;
import com.quavolix.app.epg.EpgPage;
import com.quavolix.app.guidemagazine.VueMagazine;
import com.quavolix.app.messagesclient.PageMessagesClient;
import com.quavolix.app.ui.favorites.FavoritesPage;
import com.quavolix.app.ui.guides.LignePays;
import com.quavolix.app.ui.guides.PageMesGuides;
import com.quavolix.app.ui.looping.fiche.EpisodesLooping;
import com.quavolix.app.ui.looping.fiche.FicheLooping;
import com.quavolix.app.ui.looping.listes.LigneFiltres;
import com.quavolix.app.ui.looping.listes.PageListeLooping;
import com.quavolix.app.ui.marvin.BandeauListe;
import com.quavolix.app.ui.marvin.favoris.FavorisCasesKt;
import com.quavolix.app.ui.marvin.favoris.FavorisMarvinPage;
import com.quavolix.app.ui.marvin.fiche.EpisodesFiche;
import com.quavolix.app.ui.marvin.guide.GuidePage;
import com.quavolix.app.ui.search.ActorPage;
import com.quavolix.app.ui.search.MediaTileGrid;
import com.quavolix.app.ui.settings.LignesCartesKt;
import com.quavolix.app.ui.settings.PageCartes;
import com.quavolix.app.ui.settings.TvOrganizationPage;
import com.quavolix.app.ui.tonight.TonightPage;
import com.quavolix.app.ui.tv.ModernTvGuideView;
import com.quavolix.app.ui.tv.TvPagePleinEcranInfosKt;

/* Routes key events to the handler selected by kind. */
public final class KeyDispatcher implements View.OnKeyListener {
    /**
     * Selects the handler in onKey. Values 0 to 21 each map to one handler, and every other byte
     * value, including negative ones, falls through to the VueMagazine handler.
     */
    public final byte kind;
    /**
     * Passed as the first argument of the chosen handler. Its runtime type must match the cast for
     * the kind, or onKey throws ClassCastException.
     */
    public final Object target;

    /**
     * Stores both values without checking them, so a wrong pairing only shows up when a key
     * arrives.
     */
    public KeyDispatcher(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // The handler gets the same view, keyCode and KeyEvent this method received. Its boolean
        // goes straight back to the view system as whether the key was consumed.
        byte kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                return ActorPage.handleKey((ActorPage) target, view, keyCode, keyEvent);
            case 1:
                return AidePage.handleKey((AidePage) target, view, keyCode, keyEvent);
            case 2:
                return BandeauListe.handleKey((BandeauListe) target, view, keyCode, keyEvent);
            case 3:
                return EpgPage.handleKey((EpgPage) target, view, keyCode, keyEvent);
            case 4:
                return EpisodesFiche.handleKey((EpisodesFiche) target, view, keyCode, keyEvent);
            case 5:
                return EpisodesLooping.handleKey((EpisodesLooping) target, view, keyCode, keyEvent);
            case 6:
                // The handler lives in FavorisCasesKt, but the target is cast to
                // FavorisMarvinPage, so a kind 6 target must be that page.
                return FavorisCasesKt.handleKey((FavorisMarvinPage) target, view, keyCode, keyEvent);
            case 7:
                return FavoritesPage.handleKey((FavoritesPage) target, view, keyCode, keyEvent);
            case 8:
                return FicheLooping.handleKey((FicheLooping) target, view, keyCode, keyEvent);
            case 9:
                return GuidePage.handleKey((GuidePage) target, view, keyCode, keyEvent);
            case 10:
                return LigneFiltres.handleKey((LigneFiltres) target, view, keyCode, keyEvent);
            case 11:
                return LignePays.handleKey((LignePays) target, view, keyCode, keyEvent);
            case 12:
                // Kind 12 expects a CardLine target, not a page object.
                return LignesCartesKt.handleKey((CardLine) target, view, keyCode, keyEvent);
            case 13:
                return MediaTileGrid.handleKey((MediaTileGrid) target, view, keyCode, keyEvent);
            case 14:
                return ModernTvGuideView.handleKey((ModernTvGuideView) target, view, keyCode, keyEvent);
            case 15:
                return PageCartes.handleKey((PageCartes) target, view, keyCode, keyEvent);
            case 16:
                return PageListeLooping.handleKey((PageListeLooping) target, view, keyCode, keyEvent);
            case 17:
                return PageMesGuides.handleKey((PageMesGuides) target, view, keyCode, keyEvent);
            case 18:
                return PageMessagesClient.handleKey((PageMessagesClient) target, view, keyCode, keyEvent);
            case 19:
                return TonightPage.handleKey((TonightPage) target, view, keyCode, keyEvent);
            case 20:
                return TvOrganizationPage.handleKey((TvOrganizationPage) target, view, keyCode, keyEvent);
            case 21:
                // Kind 21 expects a Dialog as its target.
                return TvPagePleinEcranInfosKt.handleKey((Dialog) target, view, keyCode, keyEvent);
            // Catches every unlisted kind, so a mistyped kind is not rejected but sent here. The
            // cast to VueMagazine then fails unless the target really is one.
            default:
                return VueMagazine.handleKey((VueMagazine) target, view, keyCode, keyEvent);
        }
    }
}
