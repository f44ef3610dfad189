/*
 * Reopens the TV page on the playing channel and carries over the fullscreen plan. It unwraps the
 * context to MainActivity and asks RegleRouvrirDirect for an origin and a plan based on the
 * current page's state. It then reopens the page and applies the plan's request to the new page.
 */
package com.quavolix.app.hote;

import android.content.Context;
import android.content.ContextWrapper;

import com.quavolix.app.MainActivity;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.tv.TvPage;

import java.util.List;

import unnamed.CollectionUtils;

/**
 * Rouvre la page TV sur la chaîne en cours de lecture.
 */
public final class RouvrirDirect {
    public static final RouvrirDirect INSTANCE = new RouvrirDirect();

    private RouvrirDirect() {}

    public final void rouvrir(Context contexte) {
        contexte.getClass();
        Context ctx = contexte;
        while (ctx instanceof ContextWrapper && !(ctx instanceof MainActivity)) ctx = ((ContextWrapper) ctx).getBaseContext();
        MainActivity mainActivity = ctx instanceof MainActivity ? (MainActivity) ctx : null;
        if (mainActivity == null) return;
        TvPage page0 = mainActivity.getTvPage$app();
        if (page0 == null) return;
        // Both inputs are read from the page before showTvPage, which may replace it.
        RegleRouvrirDirect.Origine origine = RegleRouvrirDirect.INSTANCE.origine(
            PagesMarvinTvKt.sortiesTvMarvin(mainActivity) != null,
            page0.getOnLeaveFullscreen$app() != null);
        RegleRouvrirDirect.Plan plan = RegleRouvrirDirect.INSTANCE.plan(
            page0.getFullscreenOverlay$app() != null,
            origine);
        List<CatalogItem> chaines = page0.getChannels$app();
        // indexee may be null, and showTvPage then receives a null channel id.
        CatalogItem indexee = CollectionUtils.getOrNull(page0.getPlayingChannelIndex$app(), chaines);
        PagesCatalogueKt.showTvPage(
            mainActivity,
            true,
            indexee != null ? indexee.getExternalId() : null,
            plan.getDepuisOrigine());
        // Read again after showTvPage. The fullscreen request is applied only when a different
        // TvPage instance now exists, never to the old page0.
        TvPage fraiche = mainActivity.getTvPage$app();
        if (fraiche != null) {
            TvPage apres = fraiche != page0 ? fraiche : null;
            if (apres != null) apres.setFullscreenWhenPlayingIndex$app(plan.getDemande());
        }
    }

    /**
     * Does exactly what rouvrir does.
     */
    public final void sansTunnel(Context contexte) {
        contexte.getClass();
        rouvrir(contexte);
    }
}
