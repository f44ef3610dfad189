/*
 * Requests go through LicenceApp, and their replies return through apresCode and
 * apresVerification. Both clear the shared appelEnCours flag, so only one request is ever
 * outstanding. Each tick reads expireA and codeRate, which demarrer resets and the reply handlers
 * update.
 */
package com.quavolix.app.licence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.ActivationCallback;
import unnamed.ErreurImpossible;

// Suivi de l'activation : toutes les 5 s, selon RegleActivation, demande un
// code d'activation ou revérifie la licence, et s'arrête dès que la licence
// permet de fermer.
public final class SuiviActivation {
    private final Context app;
    private final Function0 visible;
    private final Function1 surCode;
    private final boolean enEssai;
    private final Function1 surDebloque;
    private final Handler main;
    /**
     * Set while a code request or recheck is pending and cleared at the start of both reply
     * handlers, so each tick skips all work until the reply arrives.
     */
    private final AtomicBoolean appelEnCours;
    /**
     * Read on every tick and by both reply handlers; a reply that arrives after arreter is
     * dropped.
     */
    private volatile boolean actif = false;
    // Remis à zéro à chaque demarrer().
    private Long expireA = null;
    /**
     * True when the last code request returned null. It is passed to RegleActivation and cleared
     * as soon as a recheck is chosen.
     */
    private boolean codeRate = false;

    public SuiviActivation(Context context,
                           Function0 visible,
                           Function1 surCode,
                           boolean enEssai,
                           Function1 surDebloque) {
        this.visible = visible;
        this.surCode = surCode;
        this.enEssai = enEssai;
        this.surDebloque = surDebloque;

        this.app = context.getApplicationContext();

        this.main = new Handler(Looper.getMainLooper());

        this.appelEnCours = new AtomicBoolean(false);

        // The Runnable reposts itself only while actif is true. After arreter, a run that is
        // already queued does nothing, and the chain ends.
        this.tour = new Runnable() {
            public void run() {
                if (actif) {
                    faireUnTour();
                    main.postDelayed(this, 5000L);
                }
            }
        };
    }

    // Valeur par défaut : enEssai = false.
    public SuiviActivation(Context context,
                           Function0 visible,
                           Function1 surCode,
                           boolean enEssai,
                           Function1 surDebloque,
                           int masque,
                           DefaultConstructorMarker marqueur) {
        // Bit 8 of masque marks the fourth argument as omitted, which gives enEssai false.
        this(context, visible, surCode, (masque & 8) != 0 ? false : enEssai, surDebloque);
    }

    public static Unit rappelCode(SuiviActivation suivi, CodeActivation code) {
        return apresCode(suivi, code);
    }

    public static Unit rappelVerification(SuiviActivation suivi, EtatLicence etat) {
        suivi.apresVerification(etat);

        return Unit.INSTANCE;
    }

    public void demarrer() {
        actif = true;

        expireA = null;

        codeRate = false;

        // Removing pending runs before posting keeps a second demarrer from starting a second
        // chain of ticks.
        main.removeCallbacks(tour);

        main.post(tour);
    }

    public void arreter() {
        actif = false;

        main.removeCallbacks(tour);
    }

    private final Runnable tour;

    // Rien n'est lancé tant qu'un appel précédent est en cours.
    private final void faireUnTour() {
        if (appelEnCours.get()) {
            return;
        }

        long maintenant = SystemClock.elapsedRealtime();

        RegleActivation.Action action = RegleActivation.INSTANCE.action(
                expireA,
                maintenant,
                (Boolean) visible.invoke(),
                codeRate
        );

        switch (action) {
            case ATTENDRE:
                return;

            case VERIFIER:
                codeRate = false;

                verifier();

                return;

            case DEMANDER_CODE:
                // The flag was seen false at the top of this method, so it is set directly here
                // rather than through compareAndSet as verifier does.
                appelEnCours.set(true);

                LicenceApp.INSTANCE.demanderCode(
                        app,
                        new ActivationCallback(this, (byte) 1)
                );

                return;

            default:
                ErreurImpossible.throwNoBranch();
                return;
        }
    }

    private static final Unit apresCode(final SuiviActivation suivi, CodeActivation code) {
        // The flag is cleared before the actif test, so a reply that arrives after arreter still
        // leaves the next demarrer free to send requests.
        suivi.appelEnCours.set(false);

        if (!suivi.actif) return Unit.INSTANCE;

        suivi.codeRate = code == null;

        // An expiry is computed only for a code that is not already licensed. An already-licensed
        // answer keeps the old expireA and goes straight to a recheck below.
        if (code != null && !code.getDejaLicencie()) {
            suivi.expireA = RegleActivation.INSTANCE.expiration(
                    SystemClock.elapsedRealtime(),
                    code
            );
        }

        // surCode is also called with null, so listeners see failed requests too.
        suivi.surCode.invoke(code);

        if (code != null && code.getDejaLicencie()) {
            suivi.verifier();
        }

        return Unit.INSTANCE;
    }

    // Revérifie la licence, sauf si un appel est déjà en cours.
    private final void verifier() {
        if (!appelEnCours.compareAndSet(false, true)) return;

        LicenceApp.INSTANCE.reverifier(app, new ActivationCallback(this, (byte) 0));
    }

    private final void apresVerification(EtatLicence etat) {
        appelEnCours.set(false);

        if (!actif) return;

        boolean peutFermer = RegleActivation.INSTANCE.peutFermer(
                etat,
                enEssai
        );

        if (peutFermer) {
            // arreter runs before surDebloque, so no further tick starts while the unlock callback
            // runs.
            arreter();

            surDebloque.invoke(etat);
        }
    }
}
