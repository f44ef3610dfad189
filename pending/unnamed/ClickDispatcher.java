/*
 * Routes clicks from many views through one View.OnClickListener class. Each instance holds a
 * target and a numeric kind, and onClick switches on the kind to call the matching static handler
 * with the target cast to the type that handler takes. Handlers return nothing and act only
 * through side effects. The kind must agree with the target's type when the listener is built,
 * because the cast only runs when a click happens.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import kotlin.Pair;

import com.quavolix.app.aide.AidePage;
import com.quavolix.app.confort.EcranEteintCouche;
import com.quavolix.app.guidemagazine.PageProgrammeMagazine;
import com.quavolix.app.hote.CompletionPleine;
import com.quavolix.app.messagesclient.PageMessagesClient;
import com.quavolix.app.telephone.cadre.PanneauBas;
import com.quavolix.app.telephone.pages.PageCatalogue;
import com.quavolix.app.telephone.pages.PagePlus;
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie;
import com.quavolix.app.telephone.pages.plus.PageReplay;
import com.quavolix.app.telephone.reglages.PageReglages;
import com.quavolix.app.ui.common.BoutonAutreInfos;
import com.quavolix.app.ui.guides.LignePays;
import com.quavolix.app.ui.guides.PageMesGuides;
import com.quavolix.app.ui.looping.AnneauAffiches;
import com.quavolix.app.ui.looping.listes.PageListeLooping;
import com.quavolix.app.ui.looping.menu.MenuEnArc;
import com.quavolix.app.ui.marvin.BandeauListe;
import com.quavolix.app.ui.marvin.favoris.FavorisCasesKt;
import com.quavolix.app.ui.marvin.favoris.FavorisMarvinPage;
import com.quavolix.app.ui.marvin.fiche.ChoixMarvin;
import com.quavolix.app.ui.marvin.listes.MessageRetrait;
import com.quavolix.app.ui.marvin.tv.EcranAbonnementOccupe;
import com.quavolix.app.ui.marvin.tv.GuideDuJourTv;
import com.quavolix.app.ui.marvin.tv.ListeDeroulanteTv;
import com.quavolix.app.ui.search.MediaTileGrid;
import com.quavolix.app.ui.settings.LignesCartesKt;
import com.quavolix.app.ui.tv.ModernTvGuideMarqueursKt;
import com.quavolix.app.ui.tv.ModernTvGuideView;
import com.quavolix.app.ui.tv.PageGuidePasBonKt;
import com.quavolix.app.ui.tv.PanneauGuideOuvert;

/* Routes clicks to the handler selected by kind. */
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Chooses the handler. Values 0 to 28 map to specific cases, and every other byte value goes
     * to PanneauBas.
     */
    public final byte kind;
    /**
     * Cast per kind inside onClick. For example, kind 19 expects a TextView and kind 14 a
     * MediaTileGrid.Entry, not the page types their handlers belong to.
     */
    public final Object target;

    /**
     * Performs no validation, so a wrong target type only raises ClassCastException when the view
     * is clicked.
     */
    public ClickDispatcher(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        byte kind = this.kind;
        Object target = this.target;
        // Each case returns right after its call, so exactly one handler runs per click.
        switch (kind) {
            case 0:
                AidePage.handleClick((AidePage) target, view);
                return;
            case 1:
                AnneauAffiches.handleClick((AnneauAffiches) target, view);
                return;
            case 2:
                BandeauListe.handleClick((BandeauListe) target, view);
                return;
            case 3:
                // The handler belongs to BoutonAutreInfos but receives the (text, action) Pair, so
                // callers using kind 3 pass that pair rather than a button.
                BoutonAutreInfos.cliquer((Pair) target, view);
                return;
            case 4:
                ChoixMarvin.handleClick((ChoixMarvin) target, view);
                return;
            case 5:
                CompletionPleine.handleClick((CompletionPleine) target, view);
                return;
            case 6:
                EcranAbonnementOccupe.handleClick((EcranAbonnementOccupe) target, view);
                return;
            case 7:
                EcranEteintCouche.handleClick((EcranEteintCouche) target, view);
                return;
            case 8:
                FavorisCasesKt.handleClick((FavorisMarvinPage) target, view);
                return;
            case 9:
                GuideDuJourTv.handleClick((GuideDuJourTv) target, view);
                return;
            case 10:
                LignePays.handleClick((LignePays) target, view);
                return;
            case 11:
                LignesCartesKt.handleClick((CardLine) target, view);
                return;
            case 12:
                ListeDeroulanteTv.handleClick((ListeDeroulanteTv) target, view);
                return;
            // Kind 13 is the only case that ignores the clicked view. It calls dismiss on the
            // target, so the click simply closes a DismissibleDialog.
            case 13:
                ((DismissibleDialog) target).dismiss();
                return;
            case 14:
                // Uses handleEntryClick with an Entry target, which ties one listener instance to
                // a single grid entry rather than to the whole grid.
                MediaTileGrid.handleEntryClick((MediaTileGrid.Entry) target, view);
                return;
            case 15:
                MenuEnArc.handleClick((MenuEnArc) target, view);
                return;
            case 16:
                MessageRetrait.handleClick((MessageRetrait) target, view);
                return;
            case 17:
                // Same target type as key kind 14 in KeyDispatcher, but the click handler is the
                // one in ModernTvGuideMarqueursKt.
                ModernTvGuideMarqueursKt.handleClick((ModernTvGuideView) target, view);
                return;
            case 18:
                PageCatalogue.handleClick((PageCatalogue) target, view);
                return;
            case 19:
                // PageFicheSerie has two kinds: 19 passes a TextView to handleTextClick, and 20
                // passes the page itself to handleClick.
                PageFicheSerie.handleTextClick((TextView) target, view);
                return;
            case 20:
                PageFicheSerie.handleClick((PageFicheSerie) target, view);
                return;
            case 21:
                // The target is a PanneauGuideOuvert even though the handler sits in
                // PageGuidePasBonKt.
                PageGuidePasBonKt.handleClick((PanneauGuideOuvert) target, view);
                return;
            case 22:
                PageListeLooping.handleClick((PageListeLooping) target, view);
                return;
            case 23:
                PageMesGuides.handleClick((PageMesGuides) target, view);
                return;
            case 24:
                PageMessagesClient.handleClick((PageMessagesClient) target, view);
                return;
            case 25:
                PagePlus.handleClick((PagePlus) target, view);
                return;
            case 26:
                PageProgrammeMagazine.handleClick((PageProgrammeMagazine) target, view);
                return;
            case 27:
                PageReglages.handleClick((PageReglages) target, view);
                return;
            case 28:
                PageReplay.handleClick((PageReplay) target, view);
                return;
            // Any unlisted kind, including negative byte values, lands here and is cast to
            // PanneauBas.
            default:
                PanneauBas.handleClick((PanneauBas) target, view);
                return;
        }
    }
}
