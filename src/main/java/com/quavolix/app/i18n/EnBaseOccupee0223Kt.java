/*
 * Supplies the English title and explanation for the diagnostic about a long database write, as
 * French-to-English pairs.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Traductions anglaises du diagnostic « Base occupée ».
 */
public final class EnBaseOccupee0223Kt {

    /**
     * The explanation contains the fixed two-second limit written as text in both languages.
     */
    private static final Map<String, String> EN_BASE_OCCUPEE_0223 = Ranges.mapOf(
            new Pair("Base occupée", "Database busy"),
            new Pair(
                    "Une écriture a tenu la base de l’appli plus de 2 secondes : pendant ce temps, les autres écritures (fiches, guide, photos) attendaient. Nom du travail et durée ci-dessous. Diagnostic seulement.",
                    "A write held the app's database for more than 2 seconds: meanwhile, the other writes (details, guide, photos) were waiting. Name of the job and duration below. Diagnostics only."
            )
    );

    /**
     * Always returns the same static map.
     */
    public static Map<String, String> getEN_BASE_OCCUPEE_0223() {
        return EN_BASE_OCCUPEE_0223;
    }
}
