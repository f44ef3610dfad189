/*
 * The two steps of preparing a cast of the playing channel: on the catalogue worker, the request
 * (or the reason it is refused) is worked out; back on the page's thread, it is handed to the
 * buttons.
 */
package unnamed;

import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.cast.DemandeEnvoi;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageEnvoiKt;

import java.util.List;

public final class AnalyseTask implements Runnable {
    private final TvPage page;
    private final CatalogItem item;
    private final List<CatalogItem> chaines;
    private final CastEnvoi envoi;
    private final DemandeEnvoi demande;
    private final String raison;
    private final boolean appliquer;

    /** Worker step: resolves the request for the channel among the list. */
    public AnalyseTask(TvPage page, List<CatalogItem> chaines, CastEnvoi envoi, CatalogItem item) {
        this.page = page;
        this.item = item;
        this.chaines = chaines;
        this.envoi = envoi;
        this.demande = null;
        this.raison = null;
        this.appliquer = false;
    }

    /** Page step: applies the resolved request, or the refusal reason, to the buttons. */
    public AnalyseTask(TvPage page, CatalogItem item, DemandeEnvoi demande, String raison, byte kind) {
        this.page = page;
        this.item = item;
        this.chaines = null;
        this.envoi = null;
        this.demande = demande;
        this.raison = raison;
        this.appliquer = true;
    }

    @Override
    public void run() {
        if (appliquer) {
            TvPageEnvoiKt.appliquerEnvoi(page, item, demande, raison);
        } else {
            TvPageEnvoiKt.preparerEnvoiEnFond(page, chaines, envoi, item);
        }
    }
}
