/*
 * Immutable holder of everything the guide page needs from its host: the activity, the connection
 * profile, and the callbacks run around opening and closing. The full constructor rejects null for
 * every argument except apercu. The masked constructor fills omitted trailing arguments with
 * defaults before delegating to it.
 */
package com.quavolix.app.ui.tv;

import android.app.Activity;

import com.quavolix.app.connection.ConnectionProfile;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import unnamed.DefaultActionCallback;
import unnamed.DefaultClickAction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Tout ce qu'il faut pour afficher la page guide depuis son hôte.
 *
 * Seul {@code apercu} peut être nul.
 */
public final class HotePageGuidePasBon {
    private final Activity activity;
    private final ConnectionProfile profile;
    private final Function2 lire;
    private final Function1 cheminLogo;
    private final Function0 estLiberee;
    private final Function2 surChoix;
    private final Function1 surRemise;
    private final ApercuPageGuide apercu;
    private final Function0 avantOuverture;
    private final Function1 surOuverte;
    private final Function1 surFermee;

    /** Variante aux valeurs par défaut : chaque bit de {@code masque} marque un argument omis. */
    public HotePageGuidePasBon(Activity activity, ConnectionProfile profile, Function2 lire,
            Function1 cheminLogo, Function0 estLiberee, Function2 surChoix, Function1 surRemise,
            ApercuPageGuide apercu, Function0 avantOuverture, Function1 surOuverte, Function1 surFermee,
            int masque, DefaultConstructorMarker marqueur) {
        // Only bits 0x80 to 0x400 are read: 0x80 turns apercu to null, 0x100 replaces
        // avantOuverture, 0x200 replaces surOuverte, and 0x400 replaces surFermee. For example, a
        // masque of 0x180 gives a null apercu and a default avantOuverture. The first seven
        // arguments are always taken as passed and must not be null.
        this(activity, profile, lire, cheminLogo, estLiberee, surChoix, surRemise,
                (masque & 0x80) != 0 ? null : apercu,
                (masque & 0x100) != 0 ? new DefaultClickAction((byte) 20) : avantOuverture,
                (masque & 0x200) != 0 ? new DefaultActionCallback((byte) 2) : surOuverte,
                (masque & 0x400) != 0 ? new DefaultActionCallback((byte) 3) : surFermee);
    }

    /**
     * Does nothing and returns Unit.INSTANCE; avantOuvertureParDefaut exposes it.
     */
    private static final Unit rienFaire() {
        return Unit.INSTANCE;
    }

    /**
     * Does nothing with the panel, though a null panel still throws through getClass.
     */
    private static final Unit ignorerOuverte(PanneauGuideOuvert ouvert) {
        ouvert.getClass();
        return Unit.INSTANCE;
    }

    private static final Unit ignorerFermee(PanneauGuideOuvert ouvert) {
        ouvert.getClass();
        return Unit.INSTANCE;
    }

    public static Unit surFermeeParDefaut(PanneauGuideOuvert ouvert) {
        return ignorerFermee(ouvert);
    }

    public static Unit surOuverteParDefaut(PanneauGuideOuvert ouvert) {
        return ignorerOuverte(ouvert);
    }

    public static Unit avantOuvertureParDefaut() {
        return rienFaire();
    }

    public final Activity getActivity() {
        return activity;
    }

    public final ApercuPageGuide getApercu() {
        return apercu;
    }

    public final Function0 getAvantOuverture() {
        return avantOuverture;
    }

    public final Function1 getCheminLogo() {
        return cheminLogo;
    }

    public final Function0 getEstLiberee() {
        return estLiberee;
    }

    public final Function2 getLire() {
        return lire;
    }

    public final ConnectionProfile getProfile() {
        return profile;
    }

    public final Function2 getSurChoix() {
        return surChoix;
    }

    public final Function1 getSurFermee() {
        return surFermee;
    }

    public final Function1 getSurOuverte() {
        return surOuverte;
    }

    public final Function1 getSurRemise() {
        return surRemise;
    }

    /**
     * Each getClass call throws NullPointerException on a null argument before any field is set;
     * apercu alone goes unchecked.
     */
    public HotePageGuidePasBon(Activity activity, ConnectionProfile profile, Function2 lire,
            Function1 cheminLogo, Function0 estLiberee, Function2 surChoix, Function1 surRemise,
            ApercuPageGuide apercu, Function0 avantOuverture, Function1 surOuverte, Function1 surFermee) {
        activity.getClass();
        profile.getClass();
        lire.getClass();
        cheminLogo.getClass();
        estLiberee.getClass();
        surChoix.getClass();
        surRemise.getClass();
        avantOuverture.getClass();
        surOuverte.getClass();
        surFermee.getClass();
        this.activity = activity;
        this.profile = profile;
        this.lire = lire;
        this.cheminLogo = cheminLogo;
        this.estLiberee = estLiberee;
        this.surChoix = surChoix;
        this.surRemise = surRemise;
        this.apercu = apercu;
        this.avantOuverture = avantOuverture;
        this.surOuverte = surOuverte;
        this.surFermee = surFermee;
    }
}
