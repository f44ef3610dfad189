/*
 * Switches the Messages tab between two pages: the client messages page and the device status
 * page. Each show method first releases whichever of the two pages the activity still holds. It
 * then stores the new page on the activity, marks the screen and the menu as MESSAGES, and
 * replaces the page host content with the new full-size view before asking for initial focus. Each
 * page gets a callback that opens the other, so the user can move back and forth.
 */
package com.quavolix.app.hote;

import android.widget.FrameLayout;

import com.quavolix.app.MainActivity;
import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.messages.MessagesPage;
import com.quavolix.app.messagesclient.PageMessagesClient;
import com.quavolix.app.testdebit.TestManuel;
import com.quavolix.app.ui.menu.AppMenu;

import kotlin.Unit;

/**
 * Pages Messages : messages du client et état de l'appareil.
 */
public final class MessagesClientHoteKt {

    private static final Unit callShowMessagesClientPage(MainActivity activity) {
        showMessagesClientPage(activity);
        return Unit.INSTANCE;
    }

    /**
     * Releases both old pages before building the new one. Setting the status page to null
     * afterwards means a later call here will not release it a second time.
     */
    public static final void showMessagesClientPage(MainActivity activity) {
        activity.getClass();
        if (activity.getPageMessagesClient$app() != null) {
            activity.getPageMessagesClient$app().release();
        }
        if (activity.getMessagesPage$app() != null) {
            activity.getMessagesPage$app().release();
        }
        PageMessagesClient page = new PageMessagesClient(activity, () -> callFocusMenuMessages(activity), () -> callShowEtatAppareil(activity));
        activity.setPageMessagesClient$app(page);
        activity.setMessagesPage$app(null);
        activity.setScreen$app(MainActivity.Screen.MESSAGES);
        PagesSystemeKt.activateMenu(activity, AppMenu.Active.MESSAGES);
        // Search pages are released only on this path; showEtatAppareilPage leaves them as they
        // are.
        PagesCatalogueKt.releaseSearchPages(activity);
        activity.getPageHost$app().removeAllViews();
        // -1 is MATCH_PARENT, used for both width and height.
        activity.getPageHost$app().addView(page.getView(), new FrameLayout.LayoutParams(-1, -1));
        page.requestInitialFocus();
    }

    /**
     * Remet le focus sur l'entrée Messages du menu.
     */
    private static final Unit callFocusMenuMessages(MainActivity activity) {
        activity.getMenu$app().focusAction(AppMenu.Active.MESSAGES);
        return Unit.INSTANCE;
    }

    /**
     * Ouvre la page d'état de l'appareil.
     */
    private static final Unit callShowEtatAppareil(MainActivity activity) {
        showEtatAppareilPage(activity);
        return Unit.INSTANCE;
    }

    /**
     * Lance le test de débit manuel.
     */
    private static final Unit callLancerTestDebit(MainActivity activity) {
        // The store and profile are read when the action runs, not when the page was built, so a
        // profile change in between is picked up.
        TestManuel.INSTANCE.lancer(activity, activity.getCatalogStore$app(), activity.getActiveProfile$app());
        return Unit.INSTANCE;
    }

    public static final void showEtatAppareilPage(MainActivity activity) {
        activity.getClass();
        if (activity.getPageMessagesClient$app() != null) {
            activity.getPageMessagesClient$app().release();
        }
        activity.setPageMessagesClient$app(null);
        if (activity.getMessagesPage$app() != null) {
            activity.getMessagesPage$app().release();
        }
        CatalogStore store = activity.getCatalogStore$app();
        ConnectionProfile profil = activity.getActiveProfile$app();
        // The provider key is null when no profile is active. The back callback returns to the
        // client messages page.
        MessagesPage page = new MessagesPage(activity, () -> callShowMessagesClientPage(activity), null, store, profil != null ? FilmRepository.Companion.providerKeyOf(profil) : null, () -> callLancerTestDebit(activity), true);
        activity.setMessagesPage$app(page);
        activity.setScreen$app(MainActivity.Screen.MESSAGES);
        PagesSystemeKt.activateMenu(activity, AppMenu.Active.MESSAGES);
        activity.getPageHost$app().removeAllViews();
        activity.getPageHost$app().addView(page.getView(), new FrameLayout.LayoutParams(-1, -1));
        page.requestInitialFocus();
    }
}
