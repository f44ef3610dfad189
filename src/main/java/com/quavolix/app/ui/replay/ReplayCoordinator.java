/*
 * Keeps at most one replay page for an activity and forwards host events (keys, pause, focus
 * restore, open-player check) to it, answering false or doing nothing when there is no page. show
 * releases any current page, deletes leftover diagnostic files, builds a repository and a new
 * page, attaches the page view full-size to the given container and requests initial focus.
 * takePage and restorePage let a page be handed out and brought back without being released,
 * switching its keep-while-detached flag, while release disposes of it. The page field is the only
 * shared state, and clearPageIfShown clears it only while it still holds the page stored in the
 * given holder.
 */
package com.quavolix.app.ui.replay;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.lofareplay.ReplayRepository;
import com.quavolix.app.tv.TvOrganizationStore;
import com.quavolix.app.tv.TvRepository;

import java.io.File;

import unnamed.ArrayUtils;
import unnamed.ChoisirPinCallback;
import kotlin.jvm.functions.Function0;
import unnamed.ContextHolder;
import unnamed.EqualsUtil;
import kotlin.Unit;

public final class ReplayCoordinator {
    private final Activity activity;
    private final CatalogStore catalog;
    private final EpgManager epgManager;
    private ReplayPage page;

    public ReplayCoordinator(Activity activity, CatalogStore catalog, EpgManager epgManager) {
        activity.getClass();
        catalog.getClass();
        epgManager.getClass();
        this.activity = activity;
        this.catalog = catalog;
        this.epgManager = epgManager;
    }

    /**
     * Static entry point to show$clearPage, taking the holder that show filled with the page it
     * created.
     */
    public static Unit clearPageIfShown(ReplayCoordinator replayCoordinator, ContextHolder holder) {
        return show$clearPage(replayCoordinator, holder);
    }

    /**
     * Deletes replay_steps.txt and replay_crash.txt from the app files directory when they exist;
     * each file has its own try, so a failure on one does not stop the other.
     */
    private final void removeOldDiagnosticFiles() {
        for (String fileName : ArrayUtils.listOf(new String[]{"replay_steps.txt", "replay_crash.txt"})) {
            try {
                File file = new File(this.activity.getFilesDir(), fileName);
                if (!file.exists()) {
                    file = null;
                }
                if (file != null) {
                    file.delete();
                }
            } catch (Throwable ignored) {
                // Cleanup is best effort.
            }
        }
    }

    // Forgets the page when the page that closes is still the one being shown.
    private static final Unit show$clearPage(ReplayCoordinator replayCoordinator, ContextHolder holder) {
        ReplayPage current = replayCoordinator.page;
        // show fills the holder right after constructing the page; an empty holder raises the
        // uninitialized-variable error instead of clearing anything.
        Object created = holder.value;
        if (created == null) {
            EqualsUtil.throwUninitialized("created");
            throw null;
        }
        // Reference comparison: when a later show has replaced the page, the holder of the older
        // page no longer matches and the newer page is kept.
        if (current == (ReplayPage) created) {
            replayCoordinator.page = null;
        }
        return Unit.INSTANCE;
    }

    public final boolean handleKeyEvent(KeyEvent keyEvent) {
        keyEvent.getClass();
        ReplayPage replayPage = this.page;
        return replayPage != null && replayPage.handleKeyEvent(keyEvent);
    }

    public final boolean hasOpenPlayer() {
        ReplayPage replayPage = this.page;
        return replayPage != null && replayPage.hasOpenPlayer();
    }

    /**
     * Returns Unit when a page received the pause and null when there was none, so callers can
     * tell the two cases apart.
     */
    public final Unit onHostPause() {
        ReplayPage replayPage = this.page;
        if (replayPage != null) {
            replayPage.onHostPause();
            return Unit.INSTANCE;
        }
        return null;
    }

    public final ReplayPage pageOuverte() {
        return this.page;
    }

    /**
     * The page is released before the reference is dropped; show calls this first, so a second
     * show never leaves two live pages.
     */
    public final void release() {
        ReplayPage replayPage = this.page;
        if (replayPage != null) {
            replayPage.release();
        }
        this.page = null;
    }

    public final boolean restoreLastContentFocus() {
        ReplayPage replayPage = this.page;
        return replayPage != null && replayPage.restoreLastContentFocus();
    }

    /**
     * Counterpart of takePage: keep-while-detached is cleared and the page becomes the held one
     * again. Any page already held is replaced without being released.
     */
    public final void restorePage(ReplayPage page) {
        page.getClass();
        page.setKeepWhileDetached(false);
        this.page = page;
    }

    public final void show(FrameLayout frameLayout, ConnectionProfile connectionProfile, Function0 clickAction) {
        frameLayout.getClass();
        connectionProfile.getClass();
        clickAction.getClass();
        // Disposes of any current page first so only one page lives at a time.
        release();
        removeOldDiagnosticFiles();
        ReplayRepository replayRepository = new ReplayRepository(connectionProfile, new TvRepository(this.catalog, this.epgManager, SettingsStore.TvStreamFormat.AUTO, new TvOrganizationStore(this.activity)), this.activity.getFilesDir());
        // The holder exists before the page so that the callback passed to the page constructor
        // can reach the page once the holder is filled just after.
        final ContextHolder contextHolder = new ContextHolder();
        ReplayPage page = new ReplayPage(this.activity, connectionProfile, replayRepository, clickAction, new ChoisirPinCallback(this, contextHolder, (byte) 1));
        contextHolder.value = page;
        this.page = page;
        frameLayout.removeAllViews();
        Object created = contextHolder.value;
        if (created == null) {
            EqualsUtil.throwUninitialized("created");
            throw null;
        }
        // -1 is MATCH_PARENT for both width and height, so the page view fills the container that
        // was just emptied.
        frameLayout.addView(((ReplayPage) created).getView(), new FrameLayout.LayoutParams(-1, -1));
        Object shown = contextHolder.value;
        if (shown == null) {
            EqualsUtil.throwUninitialized("created");
            throw null;
        }
        ((ReplayPage) shown).requestInitialFocus();
    }

    /**
     * Hands the page to the caller and clears the field, marking it keep-while-detached; since the
     * field is now null, a later release or show here no longer releases that page.
     */
    public final ReplayPage takePage() {
        ReplayPage replayPage = this.page;
        this.page = null;
        if (replayPage != null) {
            replayPage.setKeepWhileDetached(true);
        }
        return replayPage;
    }
}
