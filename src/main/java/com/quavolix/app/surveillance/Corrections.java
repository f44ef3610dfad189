/*
 * Holds fixed on/off switches for the app's corrections and features; every one is true and none
 * can change at run time.
 */
package com.quavolix.app.surveillance;

/** Interrupteurs des corrections et fonctions de l'application. */
public final class Corrections {

    /**
     * The instance carries no state; the flags are static and are read through the class.
     */
    public static final Corrections INSTANCE = new Corrections();

    private Corrections() {
    }

    /**
     * These are compile-time constants, so Java copies their values into each class that reads
     * them; changing one means recompiling those classes too, not only this one.
     */
    public static final boolean CORR_VOIX_CLAIRES = true;
    public static final boolean CORR_MESSAGES_CLIENT = true;
    public static final boolean CORR_ANIMATIONS_REGLEES = true;
    public static final boolean CORR_FORMAT_NON_LISIBLE = true;
    public static final boolean CORR_DIRECT_RESERVE_ELASTIQUE = true;
    public static final boolean CORR_DIRECT_SACCADES_LOGICIEL = true;
    public static final boolean CORR_DIRECT_SANS_IMAGE = true;
    public static final boolean CORR_DIRECT_IMAGE_FIGEE = true;
    public static final boolean CORR_CHOIX_DECODEUR = true;
    public static final boolean CORR_DECODEUR_SECOURS = true;
    public static final boolean CORR_DECODEUR_LOGICIEL_TOUJOURS = true;

    public static final boolean CORR_LOOPING_ALTERNATIF = true;

    public static final boolean CORR_REPLAY_PISTES_PRIVEES = true;

    public static final boolean CORR_REPLAY_DEPART_ENSEMBLE = true;

    public static final boolean CORR_VOD_RELANCES_ESPACEES = true;

    public static final boolean CORR_REPLAY_RECALAGE_HORLOGE = true;

    public static final boolean CORR_REPLAY_SAUTS_RAFALE = true;

    public static final boolean CORR_VOD_FICHIER_INCOMPLET = true;

    public static final boolean CAST_ACTIF = true;

    public static final boolean TEXTES_LECTEUR_TELEPHONE = true;

    public static final boolean TELEPHONE_ACTIF = true;

    public static final boolean CORR_T8_TUNNEL_VOD_NON = true;

    public static final boolean CORR_VOD_DIVX_SON_SECOURS = true;

    public static final boolean CORR_T9_REPLAY_DISQUE_LECTEUR = true;
}
