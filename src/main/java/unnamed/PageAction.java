/*
 * Each instance captures a page object and a kind. invoke casts the page to PageComptesCles for
 * kinds 0 to 4, or to TvPage for kinds 11 and 21 to 27, and returns what the static entry point
 * returns. Construction checks nothing, so a mismatched pair fails only when invoked, with
 * ClassCastException, or with IllegalStateException for an unknown kind.
 */
package unnamed;

import com.quavolix.app.telephone.reglages.PageComptesCles;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageEnvoiKt;
import com.quavolix.app.ui.tv.TvPageGuideAvancementKt;
import com.quavolix.app.ui.tv.SelectionChaineTv;

import kotlin.jvm.functions.Function0;

/** Actions of the pages, told apart by their kind; each calls its page's entry point. */
public final class PageAction implements Function0 {
    /**
     * Typed as Object so that one class covers both page types; its real class must match the
     * kind.
     */
    private final Object page;
    private final byte kind;

    public PageAction(Object page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            // Kinds 5 to 10 and 12 to 20 have no case here.
            case 0:
                return PageComptesCles.lancerTestTmdb((PageComptesCles) this.page);
            case 1:
                return PageComptesCles.ouvrirCompteOpenSubtitles((PageComptesCles) this.page);
            case 2:
                return PageComptesCles.testerOpenSubtitles((PageComptesCles) this.page);
            case 3:
                return PageComptesCles.effacerOpenSubtitles((PageComptesCles) this.page);
            case 4:
                return PageComptesCles.apresCompteOpenSubtitles((PageComptesCles) this.page);
            // The only TvPage kind outside 21 to 27, and the only one that goes to
            // SelectionChaineTv.
            case 11:
                return SelectionChaineTv.rafraichirApresSelection((TvPage) this.page);
            case 21:
                return TvPageEnvoiKt.demandeTelePourBouton((TvPage) this.page);
            case 22:
                return TvPageEnvoiKt.arreterAvantEnvoi((TvPage) this.page);
            case 23:
                return TvPageEnvoiKt.demandeTelePourBoutonMarvin((TvPage) this.page);
            case 24:
                return TvPageGuideAvancementKt.pageReleased((TvPage) this.page);
            case 25:
                return TvPageGuideAvancementKt.readAvancement((TvPage) this.page);
            case 26:
                return TvPageGuideAvancementKt.guideMerging((TvPage) this.page);
            case 27:
                return TvPageGuideAvancementKt.newAvancementView((TvPage) this.page);
            // Reached by any kind not listed, including kinds that other classes here do accept.
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
