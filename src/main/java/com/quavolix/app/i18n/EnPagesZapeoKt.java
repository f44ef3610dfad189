/*
 * Maps the French messages of the TV guide update screen to English: step notices, a guide
 * counter, a percentage, the offer to continue in the background and the settings path.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnPagesZapeoKt {
    /**
     * Placeholders keep their positions, so "Guide %1$d sur %2$d" and "Guide %1$d of %2$d" take
     * the same two numbers. In Java's format syntax %% prints one percent sign, so 42 gives "42 %"
     * in French and "42%" in English.
     */
    private static final Map<String, String> EN_PAGES_ZAPEO = Ranges.mapOf(
            new Pair("%1$d %%", "%1$d%%"),
            new Pair("Je mets le guide \u00e0 jour\u2026", "Updating the guide\u2026"),
            new Pair("Je relie les programmes aux cha\u00eenes\u2026", "Linking programmes to channels\u2026"),
            new Pair("Les guides sont t\u00e9l\u00e9charg\u00e9s.", "The guides are downloaded."),
            new Pair("Le programme de vos cha\u00eenes est \u00e0 jour.", "Your channels' schedule is up to date."),
            new Pair("%1$s : %2$s", "%1$s: %2$s"),
            new Pair("Guide %1$d sur %2$d", "Guide %1$d of %2$d"),
            new Pair("Continuer en arri\u00e8re-plan", "Continue in the background"),
            new Pair("Le guide continue de se mettre \u00e0 jour pendant que vous regardez la TV.", "The guide keeps updating while you watch TV."),
            new Pair("R\u00e9glages \u203a Guide TV", "Settings \u203a TV guide")
    );

    public static final Map<String, String> getEN_PAGES_ZAPEO() {
        return EN_PAGES_ZAPEO;
    }
}
