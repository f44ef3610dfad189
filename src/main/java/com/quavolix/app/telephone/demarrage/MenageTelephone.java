/*
 * Runs the startup cleanup as a background task through cadre.enFond. A delayed check on the cadre
 * handler opens the follow-up page only if the cleanup is still running after PREPARATION_MS.
 * Progress reports and the final result come back through surEcran, so montrer and terminer share
 * the page and fini fields there. Once terminer sets fini, neither the delayed check nor a late
 * progress report opens or updates the page, and the callback is invoked only once.
 */
package com.quavolix.app.telephone.demarrage;

import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.epgcore.RangementBaseKt;
import com.quavolix.app.telephone.cadre.CadreTelephone;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Ménage du téléphone au démarrage : le rangement tourne en fond, une page de suivi
 * s'ouvre s'il dure, puis le message de fin reste affiché un moment avant de rendre la main.
 */
public final class MenageTelephone {
    private final CadreTelephone cadre;
    private final EpgManager epg;
    private PageMenageTelephone page;
    /**
     * Set once by terminer and never reset, so each instance handles a single run.
     */
    private boolean fini;

    public MenageTelephone(CadreTelephone cadre, EpgManager epg) {
        this.cadre = cadre;
        this.epg = epg;
    }

    /**
     * Lance le ménage en fond ; la page de suivi ne s'ouvre qu'après PREPARATION_MS si le
     * ménage n'est pas encore fini. Le rappel reçoit le message de fin, qui peut être null.
     */
    public final void faire(final Function1 rappel) {
        // This posted check is never cancelled: if terminer has already run when it fires, fini
        // makes it a no-op.
        this.cadre.getHandler().postDelayed(() -> {
            if (!fini) {
                // A null message opens the page empty, without a progress line.
                montrer(null, null);
            }
        }, PREPARATION_MS);
        this.cadre.enFond(() -> {
            String bilan = RangementBaseKt.menage(this.epg, this.cadre.getActivity(), false, (message, compte) -> {
                this.cadre.surEcran(() -> {
                    if (!fini) {
                        // Any progress report also opens the page through montrer, even before
                        // PREPARATION_MS has passed.
                        montrer(message, compte);
                    }
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });
            this.cadre.surEcran(() -> {
                terminer(bilan, rappel);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Fin du ménage : montre le message sur la page si elle est ouverte, puis passe la main
     * au rappel.
     */
    private final void terminer(String message, Function1 rappel) {
        PageMenageTelephone page = this.page;
        if (this.fini) return;
        this.fini = true;
        // With no open page there is nowhere to show the result, and a null result has nothing to
        // show, so the callback gets it at once.
        if (page == null || message == null) {
            rappel.invoke(message);
            return;
        }
        page.terminer(message);
        // Laisse le message de fin à l'écran avant de rendre la main.
        this.cadre.getHandler().postDelayed(() -> rappel.invoke(message), MESSAGE_FIN_MS);
    }

    /**
     * Creates the page on the first call and replaces the whole screen with it. Later calls reuse
     * that page and add a progress line only when a message is given.
     */
    private final void montrer(String message, Integer compte) {
        PageMenageTelephone page = this.page;
        if (page == null) {
            page = new PageMenageTelephone(this.cadre);
            this.page = page;
            this.cadre.remplacerTout(page);
        }
        if (message != null) page.avancer(message, compte);
    }

    /** Délai avant l'ouverture de la page de suivi. */
    @Deprecated
    public static final long PREPARATION_MS = 1500L;

    /** Temps laissé au message de fin avant de passer la main. */
    @Deprecated
    public static final long MESSAGE_FIN_MS = 2000L;

    private static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

}
