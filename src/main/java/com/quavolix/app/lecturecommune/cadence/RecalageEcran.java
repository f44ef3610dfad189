/*
 * Waits for the display to switch to a wanted mode id while a calibration overlay is shown, then
 * reports how long that took. demarrer shows the overlay, listens for display changes on the main
 * looper's handler, posts a 6-second timeout and checks the current mode once. Each display change
 * runs verifier; once the mode matches, the timeout is re-posted for the time RegleRecalage.fin
 * gives. terminer, reachable through terminerAttente, stops listening, may remove the overlay and
 * calls surFin once. annuler stops everything without calling surFin.
 */
package com.quavolix.app.lecturecommune.cadence;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.quavolix.app.messages.Erreurs;

import kotlin.jvm.functions.Function2;
import unnamed.Failure;
import unnamed.MasquerEndAction;
import unnamed.Result;
import kotlin.Unit;

public final class RecalageEcran {

    private final Activity activite;
    private final int modeVoulu;
    private final boolean retirerALaFin;
    private final Function2 surFin;
    private final DisplayManager ecrans;
    private final DisplayManager.DisplayListener ecoute;
    private final Handler main;
    private final long debutMs;
    private final MascotteCalibrage mascotte;
    /**
     * Time the wanted mode was first seen, or null while still waiting; once set, verifier stops
     * checking.
     */
    private Long changeMs;
    /**
     * Set by both terminer and annuler. It keeps terminer from running twice and tells imageVue
     * that the wait is over.
     */
    private boolean fini;
    /**
     * Set by imageVue. When the wait ends after a frame has been seen, the overlay comes off even
     * if retirerALaFin is false.
     */
    private boolean image;
    private final Runnable finAttente;

    public RecalageEcran(Activity activite, int modeVoulu, boolean retirerALaFin, Function2<? super Long, ? super Boolean, Unit> surFin) {
        this.activite = activite;
        this.modeVoulu = modeVoulu;
        this.retirerALaFin = retirerALaFin;
        this.surFin = surFin;
        this.ecoute = new DisplayManager.DisplayListener() {

            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                verifier();
            }
        };
        this.main = new Handler(Looper.getMainLooper());
        this.debutMs = SystemClock.elapsedRealtime();
        this.mascotte = new MascotteCalibrage(activite);
        Object systemService = this.activite.getSystemService("display");
        this.ecrans = systemService instanceof DisplayManager ? (DisplayManager) systemService : null;
        this.finAttente = new MasquerEndAction(this, (byte) 23);
    }

    public static void terminerAttente(RecalageEcran ecran) {
        terminerAttenteLambda(ecran);
    }

    private static final void terminerAttenteLambda(RecalageEcran ecran) {
        ecran.terminer();
    }

    private final void montrer() {
        this.mascotte.montrer();
    }

    private final void retirer() {
        this.mascotte.retirer();
    }

    private final void terminer() {
        if (this.fini) {
            return;
        }
        this.fini = true;
        // The pending timeout is dropped so it cannot fire again after the wait has ended by
        // another route.
        this.main.removeCallbacks(this.finAttente);
        Object resultat;
        try {
            DisplayManager displayManager = this.ecrans;
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(this.ecoute);
                resultat = Unit.INSTANCE;
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable exceptionOrNull = Result.exceptionOrNull(resultat);
        if (exceptionOrNull != null) {
            Erreurs.INSTANCE.noter("cadence", "ne plus écouter l'écran", exceptionOrNull);
        }
        // Without retirerALaFin and before any frame, the overlay stays up; imageVue removes it
        // later.
        if (this.retirerALaFin || this.image) {
            retirer();
        }
        // surFin receives the ms elapsed since construction and the Boolean that
        // RegleRecalage.arreteeA6s gives for the start time and changeMs. changeMs is null when
        // the mode never matched.
        this.surFin.invoke(Long.valueOf(SystemClock.elapsedRealtime() - this.debutMs), Boolean.valueOf(RegleRecalage.INSTANCE.arreteeA6s(this.debutMs, this.changeMs)));
    }

    private final void verifier() {
        if (this.fini || this.changeMs != null) {
            return;
        }
        Object resultat;
        try {
            Window window = this.activite.getWindow();
            View decorView;
            // The window's own display is preferred; the window manager's default display is used
            // when the decor view has no display.
            Display display = (window == null || (decorView = window.getDecorView()) == null) ? null : decorView.getDisplay();
            if (display == null) {
                display = this.activite.getWindowManager().getDefaultDisplay();
            }
            if (display != null) {
                Display.Mode mode = display.getMode();
                if (mode != null) {
                    resultat = Integer.valueOf(mode.getModeId());
                } else {
                    resultat = null;
                }
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        // Any failure while reading the mode counts as not yet matched and is not reported.
        Integer num = (Integer) (!(resultat instanceof Failure) ? resultat : null);
        if (num != null && num.intValue() == this.modeVoulu) {
            this.changeMs = Long.valueOf(SystemClock.elapsedRealtime());
            this.main.removeCallbacks(this.finAttente);
            // The 6-second timeout is replaced by one at the time RegleRecalage.fin returns. A
            // time already past gives a negative delay, which the Handler runs as soon as it can.
            this.main.postDelayed(this.finAttente, RegleRecalage.INSTANCE.fin(this.debutMs, this.changeMs) - SystemClock.elapsedRealtime());
        }
    }

    public final void annuler() {
        // Marking the run finished makes later display events and imageVue see the wait as over,
        // so surFin is never called after annuler.
        this.fini = true;
        this.main.removeCallbacks(this.finAttente);
        Object resultat;
        try {
            DisplayManager displayManager = this.ecrans;
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(this.ecoute);
                resultat = Unit.INSTANCE;
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable exceptionOrNull = Result.exceptionOrNull(resultat);
        if (exceptionOrNull != null) {
            Erreurs.INSTANCE.noter("cadence", "ne plus écouter l'écran", exceptionOrNull);
        }
        retirer();
    }

    public final void demarrer() {
        Object resultat;
        try {
            montrer();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable exceptionOrNull = Result.exceptionOrNull(resultat);
        if (exceptionOrNull != null) {
            Erreurs.INSTANCE.noter("cadence", "montrer la mascotte du recalage", exceptionOrNull);
        }
        // This result is set only when a DisplayManager exists, so a missing one is silently
        // skipped rather than reported.
        Object resultat2 = null;
        try {
            DisplayManager displayManager = this.ecrans;
            if (displayManager != null) {
                displayManager.registerDisplayListener(this.ecoute, this.main);
                resultat2 = Unit.INSTANCE;
            }
        } catch (Throwable e2) {
            resultat2 = new Failure(e2);
        }
        Throwable exceptionOrNull2 = Result.exceptionOrNull(resultat2);
        if (exceptionOrNull2 != null) {
            Erreurs.INSTANCE.noter("cadence", "écouter le changement de mode de l'écran", exceptionOrNull2);
        }
        // Posted before verifier runs, so that an immediate match there removes this 6-second
        // timeout instead of leaving it pending beside the new one.
        this.main.postDelayed(this.finAttente, 6000L);
        verifier();
    }

    /**
     * Frames may arrive after the wait has ended; the overlay is then removed at once, and retirer
     * ignores a second removal.
     */
    public final void imageVue() {
        this.image = true;
        if (this.fini) {
            retirer();
        }
    }
}
