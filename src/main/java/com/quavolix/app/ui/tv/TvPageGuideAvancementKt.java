/*
 * Connects the TV page to the shared guide-progress line. `suivreAvancementGuide` packs the
 * preview host, the handler, page callbacks and a height of `vh(0.01f)` into a `SuiviGuide` for
 * `LigneAvancementGuideKt`. The public static methods expose what those callbacks need: the modern
 * guide worker, a styled text view, the release flag, and the repository's guide progress and
 * merge state for the page's profile.
 */
package com.quavolix.app.ui.tv;

import android.widget.TextView;

import com.quavolix.app.epgcore.GuideLiveStatus;
import com.quavolix.app.ui.common.LigneAvancementGuideKt;
import com.quavolix.app.ui.common.SuiviGuide;

import unnamed.PageAction;
import unnamed.PageCallbackListener;
import kotlin.Unit;

public final class TvPageGuideAvancementKt {
    public static Unit executeOnGuideWorker(TvPage tvPage, Runnable runnable) {
        return runOnGuideWorker(tvPage, runnable);
    }

    public static TextView newAvancementView(TvPage tvPage) {
        return createAvancementView(tvPage);
    }

    public static boolean guideMerging(TvPage tvPage) {
        return isGuideMerging(tvPage);
    }

    public static boolean pageReleased(TvPage tvPage) {
        return isReleased(tvPage);
    }

    public static GuideLiveStatus.Progression readAvancement(TvPage tvPage) {
        return lireAvancement(tvPage);
    }

    private static final TextView createAvancementView(TvPage tvPage) {
        TextView view = new TextView(tvPage.getActivity$app());
        // The text is styled through `pageText` with size factor 0.0135.
        TvPageToonKt.pageText(tvPage, view, 0.0135f);
        return view;
    }

    private static final boolean isReleased(TvPage tvPage) {
        return tvPage.getReleased$app();
    }

    private static final Unit runOnGuideWorker(TvPage tvPage, Runnable runnable) {
        // Runnables are queued on the page's modern guide worker rather than run on the caller's
        // thread.
        tvPage.getModernGuideWorker$app().execute(runnable);
        return Unit.INSTANCE;
    }

    private static final GuideLiveStatus.Progression lireAvancement(TvPage tvPage) {
        return tvPage.getRepository$app().avancementGuide(tvPage.getProfile$app());
    }

    private static final boolean isGuideMerging(TvPage tvPage) {
        return tvPage.getRepository$app().fusionGuideEnCours();
    }

    public static final void suivreAvancementGuide(TvPage tvPage) {
        // `vh(0.01f)` is 1% of the UI's height unit, passed as the last `SuiviGuide` argument.
        LigneAvancementGuideKt.suivreAvancementGuide(new SuiviGuide(tvPage.getPreviewHost$app(), tvPage.getHandler$app(), new PageCallbackListener(tvPage, (byte) 6), new PageAction(tvPage, (byte) 24), new PageAction(tvPage, (byte) 25), new PageAction(tvPage, (byte) 26), new PageAction(tvPage, (byte) 27), tvPage.getUi$app().vh(0.01f)));
    }
}
