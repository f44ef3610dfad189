/*
 * Immutable bundle of the values that preparation tracking needs: host layout, Handler, callbacks,
 * margin and panel gravity. The full constructor stores every argument as given. The second
 * constructor takes a bit mask, swaps selected arguments for built-in defaults, then delegates to
 * the full one. The public static changementVide and rangementVide forward to private defaults
 * that return Unit.INSTANCE and false.
 */
package com.quavolix.app.ui.common;

import android.os.Handler;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.DefaultActionCallback;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StaticCallAdapter;
import kotlin.Unit;

/**
 * Paramètres du suivi de préparation : hôte, handler, rappels, marge et
 * gravité du panneau.
 */
public final class SuiviPreparation {

    private final FrameLayout hote;
    private final Handler handler;
    private final Function1 fil;
    private final Function0 fermee;
    private final Function0 enCours;
    private final Function0 pretes;
    private final Function0 nouvelleLigne;
    private final int marge;
    private final Function1 changement;
    private final Function0 rangement;
    /**
     * Gravity of the panel; it is 49 when the mask constructor fills it in.
     */
    private final int gravite;

    /**
     * Stores each argument unchanged; nothing is checked, so null callbacks are kept as they are.
     */
    public SuiviPreparation(FrameLayout hote, Handler handler, Function1 fil,
                            Function0 fermee, Function0 enCours, Function0 pretes, Function0 nouvelleLigne, int marge,
                            Function1 changement, Function0 rangement, int gravite) {
        this.hote = hote;
        this.handler = handler;
        this.fil = fil;
        this.fermee = fermee;
        this.enCours = enCours;
        this.pretes = pretes;
        this.nouvelleLigne = nouvelleLigne;
        this.marge = marge;
        this.changement = changement;
        this.rangement = rangement;
        this.gravite = gravite;
    }

    /**
     * Constructeur à valeurs par défaut : les bits 0x100, 0x200 et 0x400 de
     * {@code masque} remplacent respectivement changement, rangement et gravité
     * (49 = Gravity.TOP | Gravity.CENTER_HORIZONTAL).
     */
    public SuiviPreparation(FrameLayout hote, Handler handler, Function1 fil,
                            Function0 fermee, Function0 enCours, Function0 pretes, Function0 nouvelleLigne, int marge,
                            Function1 changement, Function0 rangement, int gravite, int masque,
                            DefaultConstructorMarker marker) {
        // Each bit is tested on its own. With masque 0x500, changement is replaced and gravite
        // becomes 49, while rangement is kept as passed. With masque 0 every argument is used as
        // given. The marker argument is never read.
        this(hote, handler, fil, fermee, enCours, pretes, nouvelleLigne, marge,
                (masque & 0x100) != 0 ? new DefaultActionCallback((byte) 11) : changement,
                (masque & 0x200) != 0 ? new StaticCallAdapter((byte) 14) : rangement,
                (masque & 0x400) != 0 ? 49 : gravite);
    }

    /** Changement par défaut : ne fait rien. */
    private static Unit changementParDefaut(boolean valeur) {
        return Unit.INSTANCE;
    }

    /** Rangement par défaut : toujours faux. */
    private static boolean rangementParDefaut() {
        return false;
    }

    /**
     * Public entry point to the private default; it ignores its argument and returns
     * Unit.INSTANCE.
     */
    public static Unit changementVide(boolean valeur) {
        return changementParDefaut(valeur);
    }

    public static boolean rangementVide() {
        return rangementParDefaut();
    }

    public final Function1 getChangement() {
        return changement;
    }

    public final Function0 getEnCours() {
        return enCours;
    }

    public final Function0 getFermee() {
        return fermee;
    }

    public final Function1 getFil() {
        return fil;
    }

    public final int getGravite() {
        return gravite;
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

    public final Function0 getPretes() {
        return pretes;
    }

    public final Function0 getRangement() {
        return rangement;
    }

}
