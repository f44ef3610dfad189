/*
 * Immutable bundle of the values that guide tracking needs: the host layout, a Handler, one
 * ActionCallback, four ClickAction callbacks and an integer margin. The constructor stores each
 * argument exactly as given without checks, and the getters only return them, so a null passed in
 * comes back as null.
 */
package com.quavolix.app.ui.common;

import android.os.Handler;
import android.widget.FrameLayout;

import unnamed.ActionCallback;
import unnamed.ClickAction;

/**
 * Paramètres du suivi du guide : hôte, handler, rappels et marge.
 */
public final class SuiviGuide {

    private final FrameLayout hote;
    private final Handler handler;
    private final ActionCallback fil;
    private final ClickAction fermee;
    private final ClickAction avancement;
    private final ClickAction rattachement;
    private final ClickAction nouvelleLigne;
    /**
     * Stored and returned as a plain int, with no unit or range check.
     */
    private final int marge;

    public SuiviGuide(FrameLayout hote, Handler handler, ActionCallback fil,
                      ClickAction fermee, ClickAction avancement, ClickAction rattachement,
                      ClickAction nouvelleLigne, int marge) {
        this.hote = hote;
        this.handler = handler;
        this.fil = fil;
        this.fermee = fermee;
        this.avancement = avancement;
        this.rattachement = rattachement;
        this.nouvelleLigne = nouvelleLigne;
        this.marge = marge;
    }

    public final ClickAction getAvancement() {
        return avancement;
    }

    public final ClickAction getFermee() {
        return fermee;
    }

    public final ActionCallback getFil() {
        return fil;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final FrameLayout getHote() {
        return hote;
    }

    public final int getMarge() {
        return marge;
    }

    public final ClickAction getNouvelleLigne() {
        return nouvelleLigne;
    }

    public final ClickAction getRattachement() {
        return rattachement;
    }
}
