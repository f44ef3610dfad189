/*
 * Stateless rules for the voice modes: each method takes the mode string and compares it with the
 * three constants.
 */
package com.quavolix.app.confort;

import unnamed.EqualsUtil;

/**
 * Modes de la voix (« auto », « demande », « off ») et ce que chacun
 * autorise à lire.
 */
public final class ModeVoix {

    /** Le curseur lit seul la touche où il s'arrête. */
    public static final String AUTO = "auto";
    /** La lecture se fait sur un OK maintenu. */
    public static final String DEMANDE = "demande";
    /** Pas de lecture automatique. */
    public static final String OFF = "off";

    /** Temps d'arrêt du curseur, en ms, avant de lire la touche en « auto ». */
    public static final long ARRET_CURSEUR_MS = 600L;

    /**
     * Le bandeau est lu sauf en « off ».
     */
    public static boolean lireLeBandeau(final String mode) {
        // Any mode other than OFF, even an unknown one, allows reading; a null mode would throw
        // here, so run it through valide first.
        return !mode.equals(OFF);
    }

    /**
     * Le bouton de lecture des fiches est proposé sauf en « off ».
     */
    public static boolean boutonDeFiche(final String mode) {
        return !mode.equals(OFF);
    }

    /**
     * En « demande », un OK maintenu lit le texte, sauf si
     * {@code questionPrononcee}.
     */
    public static boolean lireSurOkMaintenu(final String mode,
                                     final boolean questionPrononcee) {
        // Example: "demande" with questionPrononcee false gives true; "auto" always gives false.
        return mode.equals(DEMANDE)
                && !questionPrononcee;
    }

    /**
     * Ramène un mode inconnu (ou absent) à « off ».
     */
    public static String valide(final String mot) {
        // Only the exact strings DEMANDE and AUTO are returned unchanged; anything else becomes
        // OFF.
        return EqualsUtil.areEqual(mot, DEMANDE) || EqualsUtil.areEqual(mot, AUTO) ? mot : OFF;
    }

    /**
     * En « auto », lit la touche sous le curseur si aucun overlay n'est
     * ouvert et qu'elle n'est pas celle déjà lue.
     */
    public static boolean lireAuCurseur(final String mode, final boolean overlayOuvert,
                           final String cle, final String derniereCle) {
        // Refuses the key that was just read, so stopping twice on the same key reads it once; cle
        // must not be null.
        return mode.equals(AUTO)
                && !overlayOuvert
                && !cle.equals(derniereCle);
    }

    private ModeVoix() {
    }

    public static final ModeVoix INSTANCE = new ModeVoix();
}
