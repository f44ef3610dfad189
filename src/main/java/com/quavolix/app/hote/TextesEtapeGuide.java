/*
 * Builds translated status lines for the provider guide check and copy step, using Tr for
 * translation and formatting.
 */
package com.quavolix.app.hote;

import com.quavolix.app.i18n.Tr;

import java.util.Locale;

/** Textes de l'étape de vérification et de copie du guide du fournisseur. */
public final class TextesEtapeGuide {
    public static final TextesEtapeGuide INSTANCE = new TextesEtapeGuide();

    private TextesEtapeGuide() {}

    /**
     * Statut de la copie : avant le premier octet reçu, l'attente du fournisseur ; ensuite, les Mo reçus. Les secondes restantes ne sont jamais négatives.
     */
    public final String copie(long lus, int resteS) {
        if (lus <= 0L) {
            return Tr.INSTANCE.f("Copie du guide : en attente du fournisseur · encore %1$d s", resteS < 0 ? 0 : resteS);
        }
        // Converts bytes to mebibytes with one decimal under Locale.US, so the separator is always
        // a dot: 5242880 gives "5.0".
        return Tr.INSTANCE.f("Copie du guide : %1$s Mo reçus · encore %2$d s", String.format(Locale.US, "%.1f", lus / 1048576.0), resteS < 0 ? 0 : resteS);
    }

    /** Secondes restantes de la fenêtre depuis le début, jamais négatives. */
    public final int resteS(long debutMs, long maintenantMs, long fenetreMs) {
        long reste = fenetreMs - (maintenantMs - debutMs);
        // Integer division truncates: a start of 0, now at 12500 and a window of 30000 leave 17500
        // ms, so 17.
        return (int) ((reste < 0L ? 0L : reste) / 1000L);
    }

    public final String sonde(int essai, int essaisMax) {
        // Without a valid attempt count, the line omits the counter.
        if (essai <= 0 || essaisMax <= 0) {
            return Tr.INSTANCE.t("Vérification du guide du fournisseur…");
        }
        return Tr.INSTANCE.f("Vérification du guide du fournisseur… (%1$d sur %2$d)", essai, essaisMax);
    }
}
