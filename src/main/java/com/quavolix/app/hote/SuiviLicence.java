/*
 * Holds licence-check delays and a process-wide flag recording whether the banner is shown.
 */
package com.quavolix.app.hote;

/**
 * Délais du suivi de licence et état du bandeau.
 */
final class SuiviLicence {
    public static final long ESSAI_MS = 5_000L;
    public static final long ATTENTE_REPONSE_MS = 20_000L;
    public static final long BLOCAGE_CONNU_MS = 3_000L;

    public static final int ESSAIS_MAX = 720;

    /**
     * Static, so every caller reads and writes the same value; nothing here resets it.
     */
    public static boolean bandeauMontre;

    public static final SuiviLicence INSTANCE = new SuiviLicence();

    private SuiviLicence() {
    }

    public final boolean getBandeauMontre() {
        return bandeauMontre;
    }

    public final void setBandeauMontre(boolean montre) {
        bandeauMontre = montre;
    }
}
