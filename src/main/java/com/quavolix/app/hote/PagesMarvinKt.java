/*
 * Manages the life of the Marvin page held on the activity. montrerPageMarvin frees every other
 * cached page, then installs the Marvin page as the only view in the page host. originePageMarvin
 * instead detaches the page and hands it to a MainActivity.Origin. The Origin's restore callback
 * puts the page back, and its release callback frees it. libererPageMarvin is the plain teardown.
 * The keepWhileDetached flag is on while the page waits as an origin and is cleared when it is
 * restored.
 */
package com.quavolix.app.hote;

import android.widget.FrameLayout;

import com.quavolix.app.MainActivity;
import com.quavolix.app.epg.EpgPage;
import com.quavolix.app.ui.favorites.FavoritesPage;
import com.quavolix.app.ui.films.FilmPage;
import com.quavolix.app.ui.history.HistoryPage;
import com.quavolix.app.ui.marvin.PageMarvin;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.settings.SettingsPage;
import com.quavolix.app.ui.tonight.TonightPage;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageCycleKt;

import kotlin.Unit;

/**
 * Affichage, mise de côté et libération de la page Marvin.
 */
public final class PagesMarvinKt {

    /**
     * Remet la page Marvin en place quand on revient à cette origine.
     */
    private static final Unit callRestoreMarvinOrigin(PageMarvin test, MainActivity activity) {
        // Clears the keep-while-detached flag first, then puts the page back on the activity and
        // returns focus to the last content element it had.
        test.setKeepWhileDetached(false);
        activity.setMarvinPage$app(test);
        test.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    /**
     * Libère la page quand l'origine est abandonnée.
     */
    private static final Unit callReleaseMarvinOrigin(PageMarvin test) {
        test.release();
        return Unit.INSTANCE;
    }

    /**
     * Always leaves the activity with no Marvin page, whether one was held or not.
     */
    public static final void libererPageMarvin(MainActivity activity) {
        activity.getClass();
        if (activity.getMarvinPage$app() != null) {
            activity.getMarvinPage$app().release();
        }
        activity.setMarvinPage$app(null);
    }

    /**
     * Each page is released if present and its slot is then set to null, so a second call finds
     * nothing to release. The Marvin coordinator is released every time, and the search pages are
     * released last. The Marvin page slot itself is not touched.
     */
    public static final void libererPagesPourMarvin(MainActivity activity) {
        activity.getClass();
        if (activity.getEpgPage$app() != null) {
            activity.getEpgPage$app().release();
        }
        activity.setEpgPage$app(null);
        if (activity.getTvPage$app() != null) {
            TvPageCycleKt.release(activity.getTvPage$app());
        }
        activity.setTvPage$app(null);
        if (activity.getFilmPage$app() != null) {
            activity.getFilmPage$app().release();
        }
        activity.setFilmPage$app(null);
        if (activity.getSeriesPage$app() != null) {
            activity.getSeriesPage$app().release();
        }
        activity.setSeriesPage$app(null);
        if (activity.getHistoryPage$app() != null) {
            activity.getHistoryPage$app().release();
        }
        activity.setHistoryPage$app(null);
        if (activity.getSettingsPage$app() != null) {
            activity.getSettingsPage$app().release();
        }
        activity.setSettingsPage$app(null);
        if (activity.getFavoritesPage$app() != null) {
            activity.getFavoritesPage$app().release();
        }
        activity.setFavoritesPage$app(null);
        if (activity.getTonightPage$app() != null) {
            activity.getTonightPage$app().release();
        }
        activity.setTonightPage$app(null);
        activity.getMarvinCoordinator$app().release();
        PagesCatalogueKt.releaseSearchPages(activity);
    }

    public static final void montrerPageMarvin(MainActivity activity, PageMarvin page, MainActivity.Screen screen) {
        activity.getClass();
        page.getClass();
        screen.getClass();
        libererPagesPourMarvin(activity);
        activity.setMarvinPage$app(page);
        activity.setScreen$app(screen);
        activity.getPageHost$app().removeAllViews();
        activity.getPageHost$app().addView(page.getView(), new FrameLayout.LayoutParams(-1, -1));
        // Focus is requested only once the splash has finished, so a page shown during startup
        // does not take focus yet.
        if (activity.getSplashFinished$app()) {
            page.requestInitialFocus();
        }
        PagesLoopingKt.ajusterArc(activity);
    }

    /**
     * Met la page Marvin de côté comme origine de retour, sans la libérer.
     */
    public static final MainActivity.Origin originePageMarvin(MainActivity activity) {
        // Returns null when there is no Marvin page. Otherwise the slot is cleared before the
        // Origin is built, so libererPageMarvin will not find this page. The page is paused but
        // stays alive until one of the two Origin callbacks runs.
        activity.getClass();
        PageMarvin pageMarvin = activity.getMarvinPage$app();
        if (pageMarvin == null) {
            return null;
        }
        activity.setMarvinPage$app(null);
        pageMarvin.setKeepWhileDetached(true);
        pageMarvin.onHostPause();
        return new MainActivity.Origin(activity.getScreen$app(), pageMarvin.getView(), () -> callRestoreMarvinOrigin(pageMarvin, activity), () -> callReleaseMarvinOrigin(pageMarvin));
    }
}
