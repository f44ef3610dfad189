/*
 * Provides the activity's screen navigation: Back handling, focus moves between the side menu and
 * the page host, and a bounded stack of origins. rememberOrigin detaches the current page and
 * pushes an Origin with its screen, view, a restore closure and a release closure. restoreOrigin
 * pops one, releases the page being left, puts the stored view back into the host and runs its
 * restore closure. installRailFoldRule must run once so that the host can take focus, reroute
 * arrow keys and refocus each page view added to it. All state lives on MainActivity, mainly the
 * current screen, the page fields, the origin stack and the menu.
 */
package com.quavolix.app.hote;

import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.quavolix.app.MainActivity;
import com.quavolix.app.epg.EpgPage;
import com.quavolix.app.messages.MessagesPage;
import com.quavolix.app.messagesclient.PageMessagesClient;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.FullPageFrame;
import com.quavolix.app.ui.favorites.FavoritesPage;
import com.quavolix.app.ui.films.FilmPage;
import com.quavolix.app.ui.history.HistoryPage;
import com.quavolix.app.ui.looping.PageLooping;
import com.quavolix.app.ui.majguide.PageMiseAJourGuide;
import com.quavolix.app.ui.marvin.AccueilPage;
import com.quavolix.app.ui.marvin.PageMarvin;
import com.quavolix.app.ui.menu.AppMenu;
import com.quavolix.app.ui.recherche.PageRechercheLoupe;
import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.search.ActorPage;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.settings.SettingsPage;
import com.quavolix.app.ui.tonight.TonightPage;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageCycleKt;

import kotlin.Unit;

// Fonctions de navigation de l'activité (pile d'écrans, menu, confirmation de sortie). L'écran courant est <MainActivity.Screen>.
// La pile d'origine mémorise l'écran d'où l'on ouvre une page pour y revenir au retour.
public final class NavigationKt {

    /**
     * Runs from the delayed retries in focusOpenedPageNow. It acts only if the host itself still
     * holds focus, which means no page content has taken it yet.
     */
    private static void refocusIfFocusedNow(FrameLayout frameLayout, final MainActivity activity) {
        if (frameLayout.isFocused()) {
            focusPageContent(activity);
        }
    }

    /**
     * Does nothing when focus is already inside the page content. It also does nothing when the
     * first focusPageContent attempt succeeds. It only acts when focus sits on the menu or on the
     * bare host.
     */
    private static void focusOpenedPageNow(final MainActivity activity, final FrameLayout frameLayout) {
        if ((activity.getMenu$app().getView().hasFocus() || frameLayout.isFocused()) && !focusPageContent(activity)) {
            // Focus moves off the menu and onto the host so that the host's key listener and the
            // retries below can take over.
            if (activity.getMenu$app().getView().hasFocus()) {
                frameLayout.requestFocus();
            }
            // Nouvelles tentatives : le contenu de la page peut n'apparaître qu'un peu plus tard.
            long[] delays = {300L, 900L, 2000L};
            for (int i = 0; i < 3; i++) {
                long delay = delays[i];
                // Each delay counts from now, not from the previous retry, so the attempts fire
                // about 300, 900 and 2000 ms after this call. Each one is a no-op once the host
                // has lost focus.
                frameLayout.postDelayed(() -> refocusIfFocusedNow(frameLayout, activity), delay);
            }
        }
    }

    /**
     * Posts the work so it runs after the current layout pass, when a page view just added to the
     * host can take focus. It is called from the host's onChildViewAdded listener.
     */
    public static final void focusOpenedPage(final MainActivity activity) {
        final FrameLayout frameLayout = activity.getPageHost$app();
        frameLayout.post(() -> focusOpenedPageNow(activity, frameLayout));
    }

    /**
     * Tries the menu section that matches the current screen first, then falls back to its action
     * entry when the section cannot take focus.
     */
    public static final void focusCurrentMenu(final MainActivity activity) {
        AppMenu.Active activeMenuSection = activeMenuSection(activity);
        if (!activity.getMenu$app().focusSection(activeMenuSection)) {
            activity.getMenu$app().focusAction(activeMenuSection);
        }
    }

    /**
     * Handles key events on the host only while the host itself is focused, which happens when no
     * page child took focus.
     */
    private static boolean handleRailKeyEvent(FrameLayout frameLayout, final MainActivity activity, View view, int keyCode, KeyEvent keyEvent) {
        // Action 0 is KeyEvent.ACTION_DOWN, so key-up events pass through unhandled.
        if (keyEvent.getAction() == 0 && frameLayout.isFocused()) {
            switch (keyCode) {
                // DPAD_LEFT moves to the menu rail, and the event is consumed only if focusRail
                // reports success.
                case 21:
                    return activity.getMenu$app().focusRail();
                // DPAD_UP, DPAD_DOWN, DPAD_RIGHT, DPAD_CENTER and ENTER all push focus into the
                // page content. They are consumed even if that attempt fails, so the host keeps
                // focus.
                case 19:
                case 20:
                case 22:
                case 23:
                case 66:
                    focusPageContent(activity);
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Empties the origin stack from the newest entry to the oldest and runs each entry's release
     * closure. The stored pages are freed, not reinstalled.
     */
    public static final void clearOrigin(final MainActivity activity) {
        while (!activity.getOriginStack$app().isEmpty()) {
            activity.getOriginStack$app().removeLast().getRelease().invoke();
        }
    }

    // Dépile la dernière origine : libère la page courante, remet la vue mémorisée dans l'hôte et réaffiche son écran.
    public static final boolean restoreOrigin(final MainActivity activity) {
        // An empty stack returns false before anything is released, so callers can fall back to
        // other Back handling.
        MainActivity.Origin origin = activity.getOriginStack$app().isEmpty()
                ? null : activity.getOriginStack$app().removeLast();
        if (origin == null) {
            return false;
        }
        // Releases the page being left and clears its activity field, because that page is
        // replaced by the origin's view and is not pushed anywhere.
        switch (activity.getScreen$app()) {
            case FILMS: {
                FilmPage filmPage = activity.getFilmPage$app();
                if (filmPage != null) {
                    filmPage.release();
                }
                activity.setFilmPage$app(null);
                break;
            }
            case SERIES: {
                SeriesPage seriesPage = activity.getSeriesPage$app();
                if (seriesPage != null) {
                    seriesPage.release();
                }
                activity.setSeriesPage$app(null);
                break;
            }
            case SEARCH:
            case ACTOR:
                PagesCatalogueKt.releaseSearchPages(activity);
                break;
            case TV: {
                TvPage tvPage = activity.getTvPage$app();
                if (tvPage != null) {
                    TvPageCycleKt.release(tvPage);
                }
                activity.setTvPage$app(null);
                break;
            }
            default:
                break;
        }
        TvPage tvPage = activity.getTvPage$app();
        if (tvPage != null) {
            TvPageCycleKt.release(tvPage);
        }
        activity.setTvPage$app(null);
        PagesMarvinKt.libererPageMarvin(activity);
        // The host must be emptied before the stored view is added back. Adding it as a child
        // fires the host's onChildViewAdded listener, which schedules focusOpenedPage.
        activity.getPageHost$app().removeAllViews();
        activity.getPageHost$app().addView(origin.getView(), new FrameLayout.LayoutParams(-1, -1));
        // The screen is set before activateMenu and the restore closure run, so both see the
        // restored screen. valueOf relies on AppMenu.Active having a constant with the same name
        // as the screen.
        activity.setScreen$app(origin.getScreen());
        PagesSystemeKt.activateMenu(activity, AppMenu.Active.valueOf(origin.getScreen().name()));
        // The restore closure puts the page object back into its activity field or coordinator and
        // asks it to restore its last focused item.
        origin.getRestore().invoke();
        return true;
    }

    /**
     * Restore closure for a replay origin. The page goes back through the replay coordinator
     * rather than an activity field, then its last content focus is restored. Returns Unit.INSTANCE.
     */
    private static Unit installReplayPage(MainActivity activity, ReplayPage replayPage) {
        activity.getReplayCoordinator$app().restorePage(replayPage);
        replayPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    /**
     * Handles one Back press as a chain of handlers. Each step returns as soon as one of them
     * consumes the press, so the order sets priority: overlays first, then startup and menu
     * states, then the page, then origin restore, then fallbacks to the menu, the home page or
     * exit confirmation.
     */
    public static final void handleBackNavigation(final MainActivity activity) {
        long now = SystemClock.elapsedRealtime();
        // Debounce: with a last press at 1000 ms, a press at 1200 is ignored because 200 < 250,
        // and a press at 1300 is handled. Ignored presses do not move the timestamp.
        if (now - activity.getLastBackHandledAt$app() < 250L) {
            return;
        }
        activity.setLastBackHandledAt$app(now);
        EnvoiTablette envoiTablette = activity.getEnvoiTablette$app();
        if (envoiTablette != null && envoiTablette.fermerSiPosee()) {
            return;
        }
        // The assistant and the guide update page get the press before any screen logic. Either
        // one returning true ends handling.
        if (activity.getAssistant$app().retour() || PageMiseAJourGuide.INSTANCE.retour(activity)) {
            return;
        }
        // Before the menu is ready, or while startup is blocking, Back only offers to quit.
        if (!activity.getMenuReady$app()) {
            activity.getExitConfirmation$app().show();
            return;
        }
        if (activity.getStartupBlocking$app()) {
            activity.getExitConfirmation$app().show();
            return;
        }
        // On the connection screen, Back first steps back inside the page. It leaves for settings
        // only when backToTabs returns false.
        if (activity.getScreen$app() == MainActivity.Screen.CONNECTION) {
            if (!activity.getConnectionPage$app().backToTabs()) {
                PagesSystemeKt.showSettingsPage(activity);
            }
            return;
        }
        // When the menu already has focus, there is nowhere further back inside the app, so exit
        // confirmation is shown.
        if (activity.getMenu$app().getView().hasFocus()) {
            activity.getExitConfirmation$app().show();
            return;
        }
        PageMarvin marvinPage = activity.getMarvinPage$app();
        if (marvinPage != null) {
            // A synthetic ACTION_DOWN KEYCODE_BACK event goes to the Marvin page first. Only if
            // the page does not consume it and no origin can be restored does the fallback below
            // run.
            if (!marvinPage.handleKeyEvent(new KeyEvent(0, 4))
                    && (activity.getOriginScreen$app() == null || !restoreOrigin(activity))) {
                // In the looping theme, with a menu shown and its arc visible, focus goes to the
                // menu instead of the home page, or to the tablet return flow when RetourTablette
                // is active.
                if (AppTheme.INSTANCE.getLooping()) {
                    PageLooping looping = marvinPage instanceof PageLooping ? (PageLooping) marvinPage : null;
                    if (looping != null && looping.getAvecMenu()) {
                        View arc = activity.getMenu$app().getArc$app();
                        if (arc != null && arc.getVisibility() == View.VISIBLE) {
                            if (RetourTablette.INSTANCE.actif(activity)) {
                                retourLoopingTablette(activity);
                                return;
                            }
                            focusCurrentMenu(activity);
                            return;
                        }
                    }
                }
                clearOrigin(activity);
                PagesCatalogueKt.showHomePage(activity);
            }
            return;
        }
        // Search and actor pages can consume Back internally, for example to close an inner state,
        // before any origin restore is considered.
        if (activity.getScreen$app() == MainActivity.Screen.SEARCH) {
            PageRechercheLoupe searchPage = activity.getSearchPage$app();
            if (searchPage != null && searchPage.handleKeyEvent(new KeyEvent(0, 4))) {
                return;
            }
        }
        if (activity.getScreen$app() == MainActivity.Screen.ACTOR) {
            ActorPage actorPage = activity.getActorPage$app();
            if (actorPage != null && actorPage.handleKeyEvent(new KeyEvent(0, 4))) {
                return;
            }
        }
        // Screens outside FILMS, SERIES, SEARCH, ACTOR and TV never restore an origin here. They
        // fall through to their own Back handling.
        if (activity.getOriginScreen$app() != null) {
            // On ne revient à l'origine que si aucun lecteur n'est ouvert dans la page.
            boolean canRestore;
            switch (activity.getScreen$app()) {
                case FILMS: {
                    FilmPage filmPage = activity.getFilmPage$app();
                    canRestore = filmPage != null && !filmPage.hasOpenPlayer();
                    break;
                }
                case SERIES: {
                    SeriesPage seriesPage = activity.getSeriesPage$app();
                    canRestore = seriesPage != null && !seriesPage.hasOpenPlayer();
                    break;
                }
                case SEARCH:
                case ACTOR:
                    canRestore = true;
                    break;
                case TV: {
                    TvPage tvPage = activity.getTvPage$app();
                    canRestore = tvPage != null && !TvPageCycleKt.hasOpenPlayer(tvPage);
                    break;
                }
                default:
                    canRestore = false;
                    break;
            }
            if (canRestore && restoreOrigin(activity)) {
                return;
            }
        }
        // The flag is cleared before dispatch so that only a page handler running now can set it.
        // It is checked after the switch to send the user to the home page.
        activity.getMenu$app().setVersAccueilMarvin(false);
        KeyEvent keyEvent = new KeyEvent(0, 4);
        boolean handled;
        switch (activity.getScreen$app()) {
            case SETTINGS: {
                SettingsPage settingsPage = activity.getSettingsPage$app();
                handled = settingsPage != null && settingsPage.handleKeyEvent(keyEvent);
                break;
            }
            case CONNECTION:
                handled = activity.getConnectionPage$app().handleKeyEvent(keyEvent);
                break;
            case FAVORITES: {
                FavoritesPage favoritesPage = activity.getFavoritesPage$app();
                handled = favoritesPage != null && favoritesPage.handleKeyEvent(keyEvent);
                break;
            }
            case HISTORY: {
                HistoryPage historyPage = activity.getHistoryPage$app();
                handled = historyPage != null && historyPage.handleKeyEvent(keyEvent);
                break;
            }
            case HOME:
                handled = activity.getMarvinCoordinator$app().handleKeyEvent(keyEvent);
                break;
            case TONIGHT: {
                TonightPage tonightPage = activity.getTonightPage$app();
                handled = tonightPage != null && tonightPage.handleKeyEvent(keyEvent);
                break;
            }
            case EPG: {
                EpgPage epgPage = activity.getEpgPage$app();
                handled = epgPage != null && epgPage.handleKeyEvent(keyEvent);
                break;
            }
            case REPLAY:
                handled = activity.getReplayCoordinator$app().handleKeyEvent(keyEvent);
                break;
            case FILMS: {
                FilmPage filmPage = activity.getFilmPage$app();
                handled = filmPage != null && filmPage.handleKeyEvent(keyEvent);
                break;
            }
            case SERIES: {
                SeriesPage seriesPage = activity.getSeriesPage$app();
                handled = seriesPage != null && seriesPage.handleKeyEvent(keyEvent);
                break;
            }
            case SEARCH: {
                PageRechercheLoupe searchPage = activity.getSearchPage$app();
                handled = searchPage != null && searchPage.handleKeyEvent(keyEvent);
                break;
            }
            case ACTOR: {
                ActorPage actorPage = activity.getActorPage$app();
                handled = actorPage != null && actorPage.handleKeyEvent(keyEvent);
                break;
            }
            case TV: {
                TvPage tvPage = activity.getTvPage$app();
                handled = tvPage != null && TvPageCycleKt.handleKeyEvent(tvPage, keyEvent);
                break;
            }
            // A PageMessagesClient takes precedence over MessagesPage. If neither exists, result
            // stays null and Boolean.TRUE.equals turns that into false.
            case MESSAGES: {
                PageMessagesClient pageMessagesClient = activity.getPageMessagesClient$app();
                Boolean result = null;
                if (pageMessagesClient != null) {
                    result = pageMessagesClient.handleKeyEvent(keyEvent);
                } else {
                    MessagesPage messagesPage = activity.getMessagesPage$app();
                    if (messagesPage != null) {
                        result = messagesPage.handleKeyEvent(keyEvent);
                    }
                }
                handled = Boolean.TRUE.equals(result);
                break;
            }
            case HELP:
                handled = activity.getAide$app().handleKeyEvent(keyEvent);
                break;
            default:
                handled = false;
                break;
        }
        AppTheme theme = AppTheme.INSTANCE;
        // Applies only in the Marvin structure, when a page handler asked to return home during
        // this dispatch. The origin stack is dropped so that a later Back cannot return to a page
        // that has been left.
        if (theme.getStructureMarvin() && activity.getMenu$app().getVersAccueilMarvin()) {
            activity.getMenu$app().setVersAccueilMarvin(false);
            clearOrigin(activity);
            PagesCatalogueKt.showHomePage(activity);
            return;
        }
        // An unhandled Back in the looping theme goes to the menu when its arc is visible. The
        // same rule is used in the Marvin branch above.
        if (!handled && theme.getLooping()) {
            View arc = activity.getMenu$app().getArc$app();
            if (arc != null && arc.getVisibility() == View.VISIBLE) {
                if (RetourTablette.INSTANCE.actif(activity)) {
                    retourLoopingTablette(activity);
                    return;
                }
                focusCurrentMenu(activity);
                return;
            }
        }
        // In the Marvin structure, an unhandled Back goes to the home page. On the home page
        // itself it leads to quitterOuDeuxAppuis instead.
        if (!handled && theme.getStructureMarvin()) {
            if (activity.getScreen$app() == MainActivity.Screen.HOME) {
                quitterOuDeuxAppuis(activity);
                return;
            }
            clearOrigin(activity);
            PagesCatalogueKt.showHomePage(activity);
            return;
        }
        if (!handled) {
            // In touch mode there is no D-pad focus on the menu to move to, so an unhandled Back
            // leads to the exit flow. Otherwise focus returns to the menu.
            if (activity.getPageHost$app().isInTouchMode()) {
                quitterOuDeuxAppuis(activity);
                return;
            }
            focusCurrentMenu(activity);
        }
    }

    /**
     * Restore closure for a tonight origin. It puts the page back into its activity field, then
     * restores its last content focus. Returns Unit.INSTANCE.
     */
    private static Unit installTonightPage(MainActivity activity, TonightPage tonightPage) {
        activity.setTonightPage$app(tonightPage);
        tonightPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    /**
     * Release closures like this one run from clearOrigin, from stack trimming in rememberOrigin,
     * and when the stack is dropped. Each frees a page held only by its Origin.
     */
    private static Unit releaseTonightPageNow(TonightPage tonightPage) {
        tonightPage.release();
        return Unit.INSTANCE;
    }

    private static Unit releaseReplayPageNow(ReplayPage replayPage) {
        replayPage.release();
        return Unit.INSTANCE;
    }

    /**
     * Sets up the page host once. The host becomes focusable, records focus leaving for the menu,
     * refocuses each newly added page and reroutes D-pad keys while it holds focus itself.
     */
    public static final void installRailFoldRule(final MainActivity activity) {
        final FrameLayout frameLayout = activity.getPageHost$app();
        frameLayout.getViewTreeObserver().addOnGlobalFocusChangeListener(
                (oldFocus, newFocus) -> onGlobalFocusChanged(activity, frameLayout, oldFocus, newFocus));
        // The host is focusable only in non-touch mode, which is the D-pad case handled by
        // handleRailKeyEvent.
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(false);
        // With FOCUS_AFTER_DESCENDANTS the host takes focus only when none of
        // its children accept it.
        frameLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The platform's default focus highlight exists only from API 26 on.
        if (Build.VERSION.SDK_INT >= 26) {
            frameLayout.setDefaultFocusHighlightEnabled(false);
        }
        // Every child added to the host, including views put back by restoreOrigin, triggers a
        // deferred focus attempt. Removals need no action.
        frameLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override // android.view.ViewGroup.OnHierarchyChangeListener
            public void onChildViewAdded(View parent, View child) {
                NavigationKt.focusOpenedPage(activity);
            }

            @Override // android.view.ViewGroup.OnHierarchyChangeListener
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        frameLayout.setOnKeyListener((view, keyCode, keyEvent) -> handleRailKeyEvent(frameLayout, activity, view, keyCode, keyEvent));
    }

    /**
     * Captures the current page as an Origin before another page replaces it.
     * PagesMarvinKt.originePageMarvin is tried first; the switch handles only the remaining
     * screens.
     */
    public static final void rememberOrigin(final MainActivity activity) {
        MainActivity.Origin origin = PagesMarvinKt.originePageMarvin(activity);
        if (origin == null) {
            switch (activity.getScreen$app()) {
                case FAVORITES: {
                    FavoritesPage favoritesPage = activity.getFavoritesPage$app();
                    if (favoritesPage != null) {
                        // The activity field is cleared so that the page belongs to the Origin
                        // alone. Later code that releases the current page will not free it, and
                        // only the Origin's closures reinstall or release it.
                        activity.setFavoritesPage$app(null);
                        origin = new MainActivity.Origin(activity.getScreen$app(), favoritesPage.getView(),
                                () -> installFavoritesPage(activity, favoritesPage), () -> releaseFavoritesPageNow(favoritesPage));
                    }
                    break;
                }
                case HISTORY: {
                    HistoryPage historyPage = activity.getHistoryPage$app();
                    if (historyPage != null) {
                        activity.setHistoryPage$app(null);
                        origin = new MainActivity.Origin(activity.getScreen$app(), historyPage.getView(),
                                () -> installHistoryPage(activity, historyPage), () -> releaseHistoryPageNow(historyPage));
                    }
                    break;
                }
                case HOME: {
                    // Home and replay pages are taken out of their coordinators with takePage,
                    // which the matching restore closures reverse with restorePage.
                    AccueilPage accueilPage = activity.getMarvinCoordinator$app().takePage();
                    if (accueilPage != null) {
                        origin = new MainActivity.Origin(activity.getScreen$app(), accueilPage.getView(),
                                () -> installAccueilPage(activity, accueilPage), () -> releaseAccueilPageNow(accueilPage));
                    }
                    break;
                }
                case TONIGHT: {
                    TonightPage tonightPage = activity.getTonightPage$app();
                    if (tonightPage != null) {
                        activity.setTonightPage$app(null);
                        origin = new MainActivity.Origin(activity.getScreen$app(), tonightPage.getView(),
                                () -> installTonightPage(activity, tonightPage), () -> releaseTonightPageNow(tonightPage));
                    }
                    break;
                }
                case EPG: {
                    EpgPage epgPage = activity.getEpgPage$app();
                    if (epgPage != null) {
                        activity.setEpgPage$app(null);
                        origin = new MainActivity.Origin(activity.getScreen$app(), epgPage.getView(),
                                () -> installEpgPage(activity, epgPage), () -> releaseEpgPageNow(epgPage));
                    }
                    break;
                }
                case REPLAY: {
                    ReplayPage replayPage = activity.getReplayCoordinator$app().takePage();
                    if (replayPage != null) {
                        origin = new MainActivity.Origin(activity.getScreen$app(), replayPage.getView(),
                                () -> installReplayPage(activity, replayPage), () -> releaseReplayPageNow(replayPage));
                    }
                    break;
                }
                case FILMS: {
                    FilmPage filmPage = activity.getFilmPage$app();
                    if (filmPage != null) {
                        activity.setFilmPage$app(null);
                        origin = new MainActivity.Origin(activity.getScreen$app(), filmPage.getView(),
                                () -> installFilmPage(activity, filmPage), () -> releaseFilmPageNow(filmPage));
                    }
                    break;
                }
                case SERIES: {
                    SeriesPage seriesPage = activity.getSeriesPage$app();
                    if (seriesPage != null) {
                        activity.setSeriesPage$app(null);
                        origin = new MainActivity.Origin(activity.getScreen$app(), seriesPage.getView(),
                                () -> installSeriesPage(activity, seriesPage), () -> releaseSeriesPageNow(seriesPage));
                    }
                    break;
                }
                case SEARCH: {
                    PageRechercheLoupe pageRechercheLoupe = activity.getSearchPage$app();
                    if (pageRechercheLoupe != null) {
                        activity.setSearchPage$app(null);
                        // The search page is paused with onHostPause when it is stored, and
                        // resumes through restoreLastContentFocus in installSearchPage.
                        pageRechercheLoupe.onHostPause();
                        origin = new MainActivity.Origin(activity.getScreen$app(), pageRechercheLoupe.getView(),
                                () -> installSearchPage(activity, pageRechercheLoupe), () -> releaseSearchPageNow(pageRechercheLoupe));
                    }
                    break;
                }
                case ACTOR: {
                    ActorPage actorPage = activity.getActorPage$app();
                    if (actorPage != null) {
                        activity.setActorPage$app(null);
                        origin = new MainActivity.Origin(activity.getScreen$app(), actorPage.getView(),
                                () -> installActorPage(activity, actorPage), () -> releaseActorPageNow(actorPage));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // When the current screen yields no Origin, the whole stack is released. This keeps Back
        // from jumping over the current page to an older one.
        if (origin == null) {
            clearOrigin(activity);
            return;
        }
        activity.getOriginStack$app().addLast(origin);
        // The stack holds at most 6 entries. Pushing a 7th removes the oldest from the front and
        // runs its release closure, leaving the 6 newest.
        while (activity.getOriginStack$app().size() > 6) {
            activity.getOriginStack$app().removeFirst().getRelease().invoke();
        }
    }

    /**
     * Precedence is (same name && rendre) || per-page restore. RetourMenu.rendre is tried only
     * when the section matches the screen, and the per-page path runs whenever that fails.
     */
    public static final boolean restorePageFocusFromMenu(final MainActivity activity, AppMenu.Active active) {
        return active.name().equals(activity.getScreen$app().name())
                && RetourMenu.INSTANCE.rendre(activity.getPageHost$app()) || restorePageFocusParPage(activity, active);
    }

    /**
     * Fires on every focus change in the window. It records a view only when focus moves from
     * inside the host to outside it while the menu holds focus, which means the user moved into
     * the menu.
     */
    private static final void onGlobalFocusChanged(final MainActivity activity, FrameLayout frameLayout, View view, View view2) {
        if (view != null && view2 != null && NavigationKt.isInside(activity, view, frameLayout)
                && !NavigationKt.isInside(activity, view2, frameLayout)
                && activity.getMenu$app().getView().hasFocus()) {
            // The recorded view is what RetourMenu.rendre can use later from
            // restorePageFocusFromMenu when focus comes back from the menu.
            RetourMenu.INSTANCE.noter(view);
        }
    }

    /**
     * Returns true only if focus really ended up inside the page content. Focus resting on the
     * menu or on the bare host counts as failure.
     */
    public static final boolean focusPageContent(final MainActivity activity) {
        boolean restored;
        // Any throwable counts as not restored. That includes the IllegalArgumentException from
        // valueOf when the screen has no matching menu section, and errors from the page restore
        // calls.
        try {
            restored = restorePageFocusFromMenu(activity, activeMenuSection(activity));
        } catch (Throwable e) {
            restored = false;
        }
        if (restored && !activity.getMenu$app().getView().hasFocus() && !activity.getPageHost$app().isFocused()) {
            return true;
        }
        FrameLayout pageHost = activity.getPageHost$app();
        // Fallback: the last child is the most recently added page view. With an empty host the
        // index is -1, getChildAt returns null and the method returns false.
        View lastChild = pageHost.getChildAt(pageHost.getChildCount() - 1);
        if (lastChild == null) {
            return false;
        }
        // 130 is View.FOCUS_DOWN. Success again requires that focus did not stay on the host
        // itself.
        return lastChild.requestFocus(130) && !activity.getPageHost$app().isFocused();
    }

    /**
     * Release closure for a search origin.
     */
    private static Unit releaseSearchPageNow(PageRechercheLoupe pageRechercheLoupe) {
        pageRechercheLoupe.release();
        return Unit.INSTANCE;
    }

    /**
     * In the looping theme, a PageLooping shown for the active section restores its own last
     * focus. All other cases go to the per-section switch.
     */
    private static final boolean restorePageFocusParPage(final MainActivity activity, AppMenu.Active active) {
        if (AppTheme.INSTANCE.getLooping() && active.name().equals(activity.getScreen$app().name())) {
            PageMarvin marvinPage = activity.getMarvinPage$app();
            PageLooping looping = marvinPage instanceof PageLooping ? (PageLooping) marvinPage : null;
            if (looping != null) {
                return looping.restoreLastContentFocus();
            }
        }
        return restorePageFocusSelonPage(activity, active);
    }

    /**
     * Each section restores focus only when the current screen is the matching one, and returns
     * false otherwise. That lets focusPageContent fall back to focusing the last child view.
     */
    private static final boolean restorePageFocusSelonPage(final MainActivity activity, AppMenu.Active active) {
        switch (active) {
            case MESSAGES:
                if (activity.getScreen$app() == MainActivity.Screen.MESSAGES) {
                    PageMessagesClient pageMessagesClient = activity.getPageMessagesClient$app();
                    Boolean result;
                    if (pageMessagesClient != null) {
                        result = pageMessagesClient.restoreLastContentFocus();
                    } else {
                        MessagesPage messagesPage = activity.getMessagesPage$app();
                        result = messagesPage == null ? null : messagesPage.restoreLastContentFocus();
                    }
                    return Boolean.TRUE.equals(result);
                }
                return false;
            case HELP:
                if (activity.getScreen$app() == MainActivity.Screen.HELP) {
                    return activity.getAide$app().restoreLastContentFocus();
                }
                return false;
            // Requests initial focus on the connection page and reports success without checking
            // whether focus moved.
            case CONNECTION:
                if (activity.getScreen$app() == MainActivity.Screen.CONNECTION) {
                    activity.getConnectionPage$app().requestInitialFocus();
                    return true;
                }
                return false;
            case FILMS:
                if (activity.getScreen$app() == MainActivity.Screen.FILMS) {
                    FilmPage filmPage = activity.getFilmPage$app();
                    return filmPage != null && filmPage.restoreLastContentFocus();
                }
                return false;
            case TV:
                if (activity.getScreen$app() == MainActivity.Screen.TV) {
                    TvPage tvPage = activity.getTvPage$app();
                    return tvPage != null && TvPageCycleKt.restoreLastContentFocus(tvPage);
                }
                return false;
            case SERIES:
                if (activity.getScreen$app() == MainActivity.Screen.SERIES) {
                    SeriesPage seriesPage = activity.getSeriesPage$app();
                    return seriesPage != null && seriesPage.restoreLastContentFocus();
                }
                return false;
            case EPG:
                if (activity.getScreen$app() == MainActivity.Screen.EPG) {
                    EpgPage epgPage = activity.getEpgPage$app();
                    return epgPage != null && epgPage.restoreLastContentFocus();
                }
                return false;
            case REPLAY:
                if (activity.getScreen$app() == MainActivity.Screen.REPLAY) {
                    return activity.getReplayCoordinator$app().restoreLastContentFocus();
                }
                return false;
            case FAVORITES:
                if (activity.getScreen$app() == MainActivity.Screen.FAVORITES) {
                    FavoritesPage favoritesPage = activity.getFavoritesPage$app();
                    return favoritesPage != null && favoritesPage.restoreLastContentFocus();
                }
                return false;
            case HOME:
                if (activity.getScreen$app() == MainActivity.Screen.HOME) {
                    return activity.getMarvinCoordinator$app().restoreLastContentFocus();
                }
                return false;
            case TONIGHT:
                if (activity.getScreen$app() == MainActivity.Screen.TONIGHT) {
                    TonightPage tonightPage = activity.getTonightPage$app();
                    return tonightPage != null && tonightPage.restoreLastContentFocus();
                }
                return false;
            case HISTORY:
                if (activity.getScreen$app() == MainActivity.Screen.HISTORY) {
                    HistoryPage historyPage = activity.getHistoryPage$app();
                    return historyPage != null && historyPage.restoreLastContentFocus();
                }
                return false;
            case SEARCH:
                if (activity.getScreen$app() == MainActivity.Screen.SEARCH) {
                    PageRechercheLoupe pageRechercheLoupe = activity.getSearchPage$app();
                    return pageRechercheLoupe != null && pageRechercheLoupe.restoreLastContentFocus();
                }
                return false;
            case ACTOR:
                if (activity.getScreen$app() == MainActivity.Screen.ACTOR) {
                    ActorPage actorPage = activity.getActorPage$app();
                    return actorPage != null && actorPage.restoreLastContentFocus();
                }
                return false;
            // The SETTINGS section also covers the connection screen, which has no section of its
            // own here. It focuses the connection frame's back view.
            case SETTINGS:
                switch (activity.getScreen$app()) {
                    case SETTINGS: {
                        SettingsPage settingsPage = activity.getSettingsPage$app();
                        return settingsPage != null && settingsPage.restoreLastContentFocus();
                    }
                    case CONNECTION: {
                        FullPageFrame frame = activity.getConnectionFrame$app();
                        if (frame != null) {
                            View back = frame.getBack();
                            if (back != null && back.requestFocus()) {
                                return true;
                            }
                        }
                        return false;
                    }
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Used for Back in the looping theme when RetourTablette is active. On the home page it hands
     * off to RetourTablette.apres; elsewhere it clears origins and shows the home page.
     */
    private static final void retourLoopingTablette(final MainActivity activity) {
        if (activity.getScreen$app() == MainActivity.Screen.HOME) {
            RetourTablette.INSTANCE.apres(activity);
            return;
        }
        clearOrigin(activity);
        PagesCatalogueKt.showHomePage(activity);
    }

    /**
     * When RetourTablette is active it handles the press through apres instead of the exit
     * confirmation.
     */
    private static final void quitterOuDeuxAppuis(final MainActivity activity) {
        RetourTablette retourTablette = RetourTablette.INSTANCE;
        if (retourTablette.actif(activity)) {
            retourTablette.apres(activity);
            return;
        }
        activity.getExitConfirmation$app().show();
    }

    /**
     * Release closures for film, history and actor origins follow the same pattern: they call
     * release on the stored page and return Unit.INSTANCE.
     */
    private static Unit releaseFilmPageNow(FilmPage filmPage) {
        filmPage.release();
        return Unit.INSTANCE;
    }

    private static Unit releaseHistoryPageNow(HistoryPage historyPage) {
        historyPage.release();
        return Unit.INSTANCE;
    }

    private static Unit releaseActorPageNow(ActorPage actorPage) {
        actorPage.release();
        return Unit.INSTANCE;
    }

    /**
     * Restore closures for search, film and series origins put the page back into its activity
     * field before restoring its last content focus. Later lookups then find the page.
     */
    private static Unit installSearchPage(MainActivity activity, PageRechercheLoupe pageRechercheLoupe) {
        activity.setSearchPage$app(pageRechercheLoupe);
        pageRechercheLoupe.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    private static Unit installFilmPage(MainActivity activity, FilmPage filmPage) {
        activity.setFilmPage$app(filmPage);
        filmPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    private static Unit installSeriesPage(MainActivity activity, SeriesPage seriesPage) {
        activity.setSeriesPage$app(seriesPage);
        seriesPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    private static Unit releaseSeriesPageNow(SeriesPage seriesPage) {
        seriesPage.release();
        return Unit.INSTANCE;
    }

    /**
     * Maps a screen to the menu section of the same enum name. valueOf throws
     * IllegalArgumentException when there is no such section.
     */
    public static final AppMenu.Active activeMenuSection(final MainActivity activity) {
        return AppMenu.Active.valueOf(activity.getScreen$app().name());
    }

    /**
     * Release closures for home, EPG and favorites origins.
     */
    private static Unit releaseAccueilPageNow(AccueilPage accueilPage) {
        accueilPage.release();
        return Unit.INSTANCE;
    }

    private static Unit releaseEpgPageNow(EpgPage epgPage) {
        epgPage.release();
        return Unit.INSTANCE;
    }

    private static Unit releaseFavoritesPageNow(FavoritesPage favoritesPage) {
        favoritesPage.release();
        return Unit.INSTANCE;
    }

    /**
     * Restore closures for EPG, favorites and history origins reinstall the page into its activity
     * field, then restore its focus.
     */
    private static Unit installEpgPage(MainActivity activity, EpgPage epgPage) {
        activity.setEpgPage$app(epgPage);
        epgPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    private static Unit installFavoritesPage(MainActivity activity, FavoritesPage favoritesPage) {
        activity.setFavoritesPage$app(favoritesPage);
        favoritesPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    private static Unit installHistoryPage(MainActivity activity, HistoryPage historyPage) {
        activity.setHistoryPage$app(historyPage);
        historyPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    /**
     * Home pages return through the Marvin coordinator's restorePage, mirroring takePage in
     * rememberOrigin.
     */
    private static Unit installAccueilPage(MainActivity activity, AccueilPage accueilPage) {
        activity.getMarvinCoordinator$app().restorePage(accueilPage);
        accueilPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }

    /**
     * Walks the parent chain starting at view's parent, so the group itself is never inside
     * itself. For example, a button in a row in the host gives true after two steps, while the
     * host gives false.
     */
    public static final boolean isInside(final MainActivity activity, View view, ViewGroup viewGroup) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == viewGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restore closure for an actor origin. It reinstalls the page into its activity field and
     * restores its last content focus.
     */
    private static Unit installActorPage(MainActivity activity, ActorPage actorPage) {
        activity.setActorPage$app(actorPage);
        actorPage.restoreLastContentFocus();
        return Unit.INSTANCE;
    }
}
