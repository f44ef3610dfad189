/*
 * Decides when playback should move to alternative looping or to another player, and keeps the
 * related UI in step. Three triggers ask suiteLoopingAlternatif: the player's button, timestamps
 * that go backwards, and stuttering. suiteLoopingAlternatif passes the film's mode, the trigger
 * and whether a switch callback is installed to RegleLoopingAlternatif. When the answer is
 * BASCULER, the rule gives the resume position and surLoopingAlternatif is invoked; its boolean
 * result says whether the switch was taken. A short label marks alternative looping once per URL,
 * and majBoutonLecteur shows or hides the other-player button.
 */
package com.quavolix.app.vod.player;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavolix.app.autrelecteur.AutreLecteur;
import com.quavolix.app.i18n.Tr;

import java.util.List;

import kotlin.jvm.functions.Function2;
import unnamed.TextActionRunnable;

public final class VodLoopingAlternatifKt {
    private static final long MENTION_MS = 4000;

    public static void removeMention(TextView view) {
        retirerMention(view);
    }

    /**
     * With BASCULER, a callback that declines or is absent leads to the other-player modal.
     * Otherwise an installed callback opens the other player directly at the clock position, with
     * negative values clamped to 0, and without one the modal is shown.
     */
    public static final void boutonLecteur(VodFullscreenPlayer player) {
        RegleLoopingAlternatif.Entree entree = RegleLoopingAlternatif.Entree.BOUTON;
        RegleLoopingAlternatif.Suite suite = suiteLoopingAlternatif(player, entree);
        switch (suite) {
            case BASCULER:
                long ms = RegleLoopingAlternatif.INSTANCE.position(entree, player.getFailedPositionMs$app(), player.getHorloge$app().position());
                Function2 surLoopingAlternatif = player.getSurLoopingAlternatif();
                if (surLoopingAlternatif != null ? ((Boolean) surLoopingAlternatif.invoke(entree, Long.valueOf(ms))).booleanValue() : false) {
                    return;
                }
                VodAutreLecteurKt.showAutreLecteurModal(player);
                return;
            default:
                Function2 surLoopingAlternatif2 = player.getSurLoopingAlternatif();
                if (surLoopingAlternatif2 != null) {
                    long p = player.getHorloge$app().position();
                    VodAutreLecteurKt.ouvrirAutreLecteur(player, p < 0 ? 0L : p);
                    return;
                }
                VodAutreLecteurKt.showAutreLecteurModal(player);
                return;
        }
    }

    /**
     * Returns early when no other player is possible, a modal is open, playback has failed or the
     * preparing splash is visible, so a switch is never attempted over another screen.
     */
    public static final void verifierDesordre(VodFullscreenPlayer player) {
        if (!player.getAutreLecteurPossible()) {
            return;
        }
        if ((player.getModal$app() != null) || player.getFailed$app()) {
            return;
        }
        PreparingSplash splash = player.getSplash$app();
        if (splash != null && splash.isShowing()) {
            return;
        }
        // Timestamps going backwards in normal mode: try switching to alternative looping
        if (player.getEngine$app().getModeLecture() == RegleLoopingAlternatif.Mode.NORMAL && RegleLoopingAlternatif.INSTANCE.desordre(player.getEngine$app().getHorodatages$app().reculs())) {
            RegleLoopingAlternatif.Entree entree = RegleLoopingAlternatif.Entree.DESORDRE;
            if (suiteLoopingAlternatif(player, entree) == RegleLoopingAlternatif.Suite.BASCULER) {
                long ms = RegleLoopingAlternatif.INSTANCE.position(entree, player.getFailedPositionMs$app(), player.getHorloge$app().position());
                Function2 surLoopingAlternatif = player.getSurLoopingAlternatif();
                // The journal line is written only when the callback accepted the switch.
                if (surLoopingAlternatif != null && ((Boolean) surLoopingAlternatif.invoke(entree, Long.valueOf(ms))).booleanValue()) {
                    player.getEngine$app().noteJournal("Heures des images qui reculent : " + player.getEngine$app().getHorodatages$app().reculs() + ", passage en Looping alternatif");
                }
            }
        }
    }

    /**
     * Returns true only when the rule says to switch and the installed callback accepts; a missing
     * callback gives false.
     */
    public static final boolean saccadesVersLoopingAlternatif(VodFullscreenPlayer player) {
        RegleLoopingAlternatif.Entree entree = RegleLoopingAlternatif.Entree.SACCADES;
        if (suiteLoopingAlternatif(player, entree) != RegleLoopingAlternatif.Suite.BASCULER) {
            return false;
        }
        long ms = RegleLoopingAlternatif.INSTANCE.position(entree, player.getFailedPositionMs$app(), player.getHorloge$app().position());
        Function2 surLoopingAlternatif = player.getSurLoopingAlternatif();
        return surLoopingAlternatif != null ? ((Boolean) surLoopingAlternatif.invoke(entree, Long.valueOf(ms))).booleanValue() : false;
    }

    /**
     * Adds the label only in SECOURS mode and at most once per URL. The URL is stored before the
     * view is added, so later calls for the same URL return at once. With no URL or no overlay
     * nothing is shown or stored.
     */
    public static final void mentionLoopingAlternatif(VodFullscreenPlayer player) {
        if (player.getEngine$app().getModeLecture() != RegleLoopingAlternatif.Mode.SECOURS) {
            return;
        }
        String url = player.getLastUrl$app();
        if (url == null || url.equals(player.getMentionPourUrl$app())) {
            return;
        }
        ViewGroup parent = player.getOverlay$app();
        if (parent == null) {
            return;
        }
        player.setMentionPourUrl$app(url);
        TextView view = new TextView(player.getActivity$app());
        view.setText(Tr.INSTANCE.t("Looping alternatif"));
        view.setTextColor(Color.argb(210, 255, 255, 255));
        player.getUi$app().textPx(view, 0.022f);
        view.setIncludeFontPadding(false);
        view.setPadding(player.getUi$app().vw(0.01f), player.getUi$app().vh(0.008f), player.getUi$app().vw(0.01f), player.getUi$app().vh(0.008f));
        view.setBackground(player.getUi$app().roundedBackground(Color.argb(130, 10, 12, 18), 14.0f, Color.argb(60, 255, 255, 255), 1));
        view.setFocusable(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        lp.topMargin = player.getUi$app().vh(0.04f);
        lp.setMarginEnd(player.getUi$app().vw(0.03f));
        parent.addView(view, lp);
        // The view is handed to a runnable posted on the player's handler 4000 ms later.
        player.getHandler$app().postDelayed(new TextActionRunnable(view, (byte) 3), MENTION_MS);
    }

    public static final void majBoutonLecteur(VodFullscreenPlayer player) {
        View button = player.getAutreButton$app();
        if (button == null) {
            return;
        }
        boolean visible = boutonLecteurVisible(player);
        // Nothing changes when the current visibility already matches the computed one, so the
        // focus wiring runs only on a real change.
        if ((button.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        boolean avaitFocus = button.hasFocus();
        // A hidden button uses GONE and takes no layout space; wireControlFocus is called after
        // every visibility change.
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        VodBarreKt.wireControlFocus(player);
        // If the button held focus when it was hidden, focus moves to the play button so it isn't
        // left on a view that is gone.
        if (!visible && avaitFocus) {
            View playButton = player.getPlayButton$app();
            if (playButton != null) {
                playButton.requestFocus();
            }
        }
    }

    /**
     * Combines the film's mode, whether a switch callback exists, whether at least one listed
     * other player is installed and whether another player is possible, and leaves the decision to
     * RegleLoopingAlternatif.
     */
    public static final boolean boutonLecteurVisible(VodFullscreenPlayer player) {
        RegleLoopingAlternatif regleLoopingAlternatif = RegleLoopingAlternatif.INSTANCE;
        RegleLoopingAlternatif.Mode modeDuFilm = player.getEngine$app().modeDuFilm(player.getLastUrl$app());
        boolean automatique = player.getSurLoopingAlternatif() != null;
        List<AutreLecteur.Lecteur> lecteurs = AutreLecteur.INSTANCE.lecteurs(player.getActivity$app());
        boolean installe = false;
        for (AutreLecteur.Lecteur lecteur : lecteurs) {
            if (lecteur.getInstalle()) {
                installe = true;
                break;
            }
        }
        return regleLoopingAlternatif.boutonLecteurVisible(modeDuFilm, automatique, installe, player.getAutreLecteurPossible(), true);
    }

    /**
     * Removes the view only when its parent is a FrameLayout; a view that is already detached is
     * left alone.
     */
    private static final void retirerMention(TextView view) {
        ViewParent parent = view.getParent();
        FrameLayout frameLayout = parent instanceof FrameLayout ? (FrameLayout) parent : null;
        if (frameLayout != null) {
            frameLayout.removeView(view);
        }
    }

    /**
     * All triggers share this, so they consult the same rule with the mode of the last URL's film.
     */
    public static final RegleLoopingAlternatif.Suite suiteLoopingAlternatif(VodFullscreenPlayer player, RegleLoopingAlternatif.Entree entree) {
        return RegleLoopingAlternatif.INSTANCE.suite(player.getEngine$app().modeDuFilm(player.getLastUrl$app()), entree, player.getSurLoopingAlternatif() != null);
    }
}
