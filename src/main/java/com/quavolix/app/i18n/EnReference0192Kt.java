/*
 * French status messages for guide loading failures and for the progress of sorting channels,
 * films and series, plus two closing notes, are each paired with English. Many rows are format
 * patterns with numbered arguments. The English keeps the same argument numbers even where the
 * words move. All entries go into one map built once in the static initializer and then only read
 * through the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0192Kt {
    /**
     * The progress patterns use %s, so their counts may be passed as numbers or as preformatted
     * text. The time-left row uses %d and needs an integer, so 42 gives "42 s left".
     */
    private static final Map<String, String> EN_REFERENCE_0192;

    static {
        // The first four rows word the same guide failure at different lengths. They are distinct
        // entries, so changing one leaves the others as they are. The progress rows come in three
        // families for each kind (a count, a count of a total, and a rate per second), plus a
        // finished form. For example, "%1$s of %2$s channels tidied" with "120" and "400" gives
        // "120 of 400 channels tidied": argument 1 stays 120 even though the English word order
        // differs.
        EN_REFERENCE_0192 = Ranges.mapOf(
                new Pair("votre fournisseur ne répond pas pour le guide (nouvel essai au prochain démarrage)",
                        "your provider is not answering for the guide (new try at the next start)"),
                new Pair("Votre fournisseur ne répond pas pour le guide. Les guides des pays le remplacent ; nouvel essai au prochain démarrage.",
                        "Your provider is not answering for the guide. The country guides replace it; new try at the next start."),
                new Pair("Votre fournisseur ne répond pas pour le guide : les guides des pays continuent",
                        "Your provider is not answering for the guide: the country guides continue"),
                new Pair("Votre fournisseur ne répond pas pour le guide.",
                        "Your provider is not answering for the guide."),
                new Pair("TvZapeo est occupé : les guides n’ont pas pu être mis à jour. Réessayez dans un instant.",
                        "TvZapeo is busy: the guides could not be updated. Try again in a moment."),
                new Pair("On range vos chaînes, ça ne prend que quelques secondes",
                        "We are tidying your channels, it only takes a few seconds"),
                new Pair("On range vos films, ça ne prend que quelques secondes",
                        "We are tidying your movies, it only takes a few seconds"),
                new Pair("On range vos séries, ça ne prend que quelques secondes",
                        "We are tidying your series, it only takes a few seconds"),
                new Pair("%1$s chaînes rangées", "%1$s channels tidied"),
                new Pair("%1$s films rangés", "%1$s movies tidied"),
                new Pair("%1$s séries rangées", "%1$s series tidied"),
                new Pair("%1$s chaînes rangées sur %2$s", "%1$s of %2$s channels tidied"),
                new Pair("%1$s films rangés sur %2$s", "%1$s of %2$s movies tidied"),
                new Pair("%1$s séries rangées sur %2$s", "%1$s of %2$s series tidied"),
                new Pair("%1$s chaînes/s", "%1$s channels/s"),
                new Pair("%1$s films/s", "%1$s movies/s"),
                new Pair("%1$s séries/s", "%1$s series/s"),
                new Pair("Vos %1$s chaînes sont rangées", "Your %1$s channels are tidied"),
                new Pair("Vos %1$s films sont rangés", "Your %1$s movies are tidied"),
                new Pair("Vos %1$s séries sont rangées", "Your %1$s series are tidied"),
                new Pair("encore %1$d s", "%1$d s left"),
                new Pair("Guides plus rapides : les guides des pays se téléchargent en même temps que celui de votre fournisseur. « Mettre à jour tous les guides » passe avant tout et dit clairement quand votre fournisseur ne répond pas.",
                        "Faster guides: the country guides download at the same time as your provider's. “Update all guides” comes first and clearly says when your provider is not answering."),
                new Pair("Premier démarrage : un guide vide du fournisseur ne fait plus attendre et ne bloque plus son guide une semaine. Une petite mascotte range vos chaînes, films et séries pendant les chargements.",
                        "First start: an empty guide from the provider no longer makes you wait and no longer blocks its guide for a week. A little mascot tidies your channels, movies and series while loading.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0192() {
        return EN_REFERENCE_0192;
    }
}
