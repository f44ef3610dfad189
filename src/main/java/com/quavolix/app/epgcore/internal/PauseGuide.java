/*
 * Turns the remaining pause of a guide, in milliseconds, into a translated message line; doitDire
 * decides whether the pause is long enough to mention at all.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.i18n.Tr;

/**
 * Le message d'un guide en pause, avec le délai avant le prochain essai.
 */
public final class PauseGuide {

    public static final PauseGuide INSTANCE = new PauseGuide();

    private PauseGuide() {}

    /** Au-dessous, on ne dit rien. */
    public static final long SEUIL_MS = 30L * 60_000L;

    /**
     * Le délai en heures (au moins une), en jours à partir de 48 heures.
     */
    public final String delaiEnMots(long ms) {
        // Whole hours, truncated, with a floor of one. 20 minutes gives "1 h", 47 h 59 min gives
        // "47 h", and 50 hours gives "2 jours" because 50 / 24 truncates to 2.
        int heures = (int) (ms / 3_600_000L);
        if (heures < 1) heures = 1;
        return (heures >= 48)
                ? Tr.INSTANCE.f("%1$d jours", (heures / 24))
                : Tr.INSTANCE.f("%1$d h", heures);
    }

    public final boolean doitDire(long ms) {
        return ms >= SEUIL_MS;
    }

    /** La ligne de message pour ce guide. */
    public final String ligne(String nom, long ms) {
        nom.getClass();
        return Tr.INSTANCE.f("%1$s : en pause, nouvel essai dans %2$s.", nom, delaiEnMots(ms));
    }
}
