/*
 * Stateless singleton holding the age rule and the display strings for the provider guide. The age
 * limit comes from RegleCopieGuideFond.ageMax for the given copy period.
 */
package com.quavolix.app.hote;

import com.quavolix.app.i18n.Tr;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Règles d'âge et textes du guide du fournisseur.
 */
public final class RegleAgeGuideFournisseur {

    public static final RegleAgeGuideFournisseur INSTANCE = new RegleAgeGuideFournisseur();

    private RegleAgeGuideFournisseur() {
    }

    /**
     * Vrai si le guide du fournisseur, importé, est plus vieux que l'âge
     * maximal de la recopie pour cette période.
     */
    public final boolean aRecopier(boolean autoRefresh, Long importedAt, long periodeCopieMs, long
            maintenantMs) {
        // No auto refresh, no import time, or an import time of zero or less all mean there is
        // nothing to copy. Example: imported at 1,000, now 10,000, ageMax 5,000 gives an age of
        // 9,000, which is more than 5,000, so the result is true. An age exactly equal to ageMax
        // gives false.
        if (!autoRefresh || importedAt == null || importedAt.longValue() <= 0L) {
            return false;
        }
        long ageMax = RegleCopieGuideFond.INSTANCE.ageMax(periodeCopieMs);
        return maintenantMs - importedAt.longValue() > ageMax;
    }

    /**
     * Texte de la ligne du guide du fournisseur.
     */
    public final String texte(String providerDisplayName, boolean autoRefresh) {
        providerDisplayName.getClass();
        if (autoRefresh) {
            return Tr.INSTANCE.f("Guide du fournisseur du %1$s · se met à jour quand aucune chaîne ne joue", providerDisplayName);
        }
        return Tr.INSTANCE.f("Guide du fournisseur du %1$s", providerDisplayName);
    }

    /**
     * Date lisible d'un horodatage.
     */
    public final String date(long timestampMs) {
        Tr translator = Tr.INSTANCE;
        // The date pattern itself goes through translation, so each language can reorder the day,
        // month and time. A new SimpleDateFormat is created on every call.
        String format = new SimpleDateFormat(translator.t("dd/MM 'à' HH:mm"), translator
                .locale()).format(new Date(timestampMs));
        format.getClass();
        return format;
    }
}
