/*
 * Immutable bundle of the values that guide tracking needs: the host layout, a Handler, one
 * Function1, four Function0 callbacks and an integer margin. The constructor stores each
 * argument exactly as given without checks, and the getters only return them, so a null passed in
 * comes back as null.
 */
package com.quavolix.app.ui.common;

import android.os.Handler;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

/**
 * Paramètres du suivi du guide : hôte, handler, rappels et marge.
 */
public final class SuiviGuide {

    private final FrameLayout hote;
    private final Handler handler;
    private final Function1 fil;
    private final Function0 fermee;
    private final Function0 avancement;
    private final Function0 rattachement;
    private final Function0 nouvelleLigne;
    /**
     * Stored and returned as a plain int, with no unit or range check.
     */
    private final int marge;

    public SuiviGuide(FrameLayout hote, Handler handler, Function1 fil,
                      Function0 fermee, Function0 avancement, Function0 rattachement,
                      Function0 nouvelleLigne, int marge) {
        this.hote = hote;
        this.handler = handler;
        this.fil = fil;
        this.fermee = fermee;
        this.avancement = avancement;
        this.rattachement = rattachement;
        this.nouvelleLigne = nouvelleLigne;
        this.marge = marge;
    }

    public final Function0 getAvancement() {
        return avancement;
    }

    public final Function0 getFermee() {
        return fermee;
    }

    public final Function1 getFil() {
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

    public final Function0 getNouvelleLigne() {
        return nouvelleLigne;
    }

    public final Function0 getRattachement() {
        return rattachement;
    }
}
