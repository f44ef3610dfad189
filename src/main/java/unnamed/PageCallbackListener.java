/*
 * One-argument callback that a TV page hands to its helpers; the kind fixed at construction picks
 * the page function it forwards to.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.tv.PanneauGuideOuvert;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageEnvoiKt;
import com.quavolix.app.ui.tv.TvPageGuideAvancementKt;
import com.quavolix.app.ui.tv.TvPageGuidePanneauKt;

import kotlin.jvm.functions.Function1;

/**
 * Built with a TvPage and a kind; invoke casts its argument to the type that the kind's page
 * function takes.
 */
public final class PageCallbackListener implements Function1 {
    public final TvPage page;
    /**
     * Kinds 4, 5, 6, 15, 16 and 17 are matched, and any other value falls to the default.
     */
    public final byte kind;

    public PageCallbackListener(TvPage page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    /**
     * An argument of the wrong type for the kind fails with ClassCastException before the page
     * function runs.
     */
    @Override
    public Object invoke(Object argument) {
        switch (kind) {
            case 4:
                return TvPageEnvoiKt.noterEnvoi(page, (CatalogItem) argument);
            case 5:
                return TvPageEnvoiKt.zapApresEnvoi(page, (CatalogItem) argument);
            case 6:
                // The Runnable is passed on, not run here; the page function's result is returned.
                return TvPageGuideAvancementKt.executeOnGuideWorker(page, (Runnable) argument);
            case 15:
                return TvPageGuidePanneauKt.cheminLogo(page, (String) argument);
            case 16:
                return TvPageGuidePanneauKt.remettreAuto(page, (CatalogItem) argument);
            case 17:
                return TvPageGuidePanneauKt.panneauOuvert(page, (PanneauGuideOuvert) argument);
            // No kind is rejected here: every unmatched kind, not one reserved value, goes to
            // panneauFerme, so a mistyped kind makes a wrong call instead of raising an error.
            default:
                return TvPageGuidePanneauKt.panneauFerme(page, (PanneauGuideOuvert) argument);
        }
    }
}
