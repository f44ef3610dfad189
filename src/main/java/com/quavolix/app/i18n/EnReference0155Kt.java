/*
 * Provides English equivalents for the guide-loading progress messages and for the notices about
 * guides being completed in the background. They are held as a fixed map from French text to
 * English text.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0155Kt {
    /**
     * The first pair's count slot is %1$s rather than %1$d, so it accepts any argument, not only
     * an integer, and the English value keeps the same %1$s. The ellipsis in "Lecture du guide…"
     * is a single character and must stay so for the key to match.
     */
    private static final Map<String, String> EN_REFERENCE_0155 = Ranges.mapOf(new Pair("Lecture du guide : %1$s programmes", "Reading the guide: %1$s programmes"), new Pair("Lecture du guide…", "Reading the guide…"), new Pair("Guide TV : la suite se prépare après l’ouverture", "TV guide: the rest is prepared after opening"), new Pair("Le guide de votre fournisseur est complété par d’autres guides en arrière-plan. Il se met à jour tout seul.", "Your provider’s guide is completed by other guides in the background. It updates by itself."), new Pair("Votre fournisseur ne fournit pas de guide. TvZapeo en prépare un à partir d’autres guides : les programmes apparaîtront au fur et à mesure.", "Your provider does not supply a guide. TvZapeo is preparing one from other guides: programmes will appear gradually."), new Pair("Première installation : la TV s’ouvre dès que le guide de votre fournisseur est prêt ; les autres guides le complètent ensuite en arrière-plan, un message le dit. La ligne d’avancement du guide ne déborde plus et se voit aussi sur la page Guide.", "First installation: TV opens as soon as your provider’s guide is ready; other guides then complete it in the background, and a message says so. The guide progress line no longer overflows and is also shown on the Guide page."));

    /**
     * Hands back the same map on every call.
     */
    public static final Map<String, String> getEN_REFERENCE_0155() {
        return EN_REFERENCE_0155;
    }
}
