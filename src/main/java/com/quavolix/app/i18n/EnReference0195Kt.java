/*
 * Holds a fixed table that pairs French interface texts with English ones, about checking for the
 * provider's TV guide, copying it and downloading the rest later, and tidying up the old guide.
 * The static initializer builds the map once, when the class is first initialized. The getter then
 * hands out that same instance on every call, so all callers share one map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0195Kt {
    private static final Map<String, String> EN_REFERENCE_0195;

    static {
        // Each Pair pairs a French text with its English rendering, and the positional
        // specifiers must match on both sides. For example, "%1$s Mo reçus · encore %2$d s"
        // becomes "%1$s MB received · %2$d s left", so formatting with "12.5" and 40 gives
        // "Copying the guide: 12.5 MB received · 40 s left". Passing a String for %2$d would throw
        // IllegalFormatConversionException.
        EN_REFERENCE_0195 = Ranges.mapOf(
            new Pair("Guide : TvZapeo vérifie d'abord en quelques secondes si votre fournisseur a un guide ; sans guide, la TV s'ouvre tout de suite.",
                        "Guide: TvZapeo first checks in a few seconds whether your provider has a guide; without a guide, the TV opens straight away."),
            new Pair("La copie du guide dure 60 secondes au plus, avec un compte à rebours ; la suite se télécharge plus tard, jamais pendant que vous regardez une chaîne.",
                        "Copying the guide takes 60 seconds at most, with a countdown; the rest downloads later, never while you are watching a channel."),
            new Pair("Lancer une chaîne pendant la copie du guide l'arrête d'abord : jamais deux connexions chez votre fournisseur.",
                        "Starting a channel while the guide is being copied stops the copy first: never two connections to your provider."),
            new Pair("L'ancien guide est rangé en arrière-plan, et la mascotte de l'écran de chargement est entière.",
                        "The old guide is tidied up in the background, and the mascot on the loading screen is shown in full."),
            new Pair("Vérification du guide du fournisseur…", "Checking the provider's guide…"),
            new Pair("Vérification du guide du fournisseur… (%1$d sur %2$d)",
                        "Checking the provider's guide… (%1$d of %2$d)"),
            new Pair("Copie du guide : en attente du fournisseur · encore %1$d s",
                        "Copying the guide: waiting for the provider · %1$d s left"),
            new Pair("Copie du guide : %1$s Mo reçus · encore %2$d s",
                        "Copying the guide: %1$s MB received · %2$d s left"),
            new Pair("Préparation des chaînes", "Preparing the channels"),
            new Pair("Rangement de l'ancien guide…", "Tidying up the old guide…"),
            new Pair("Pas de guide chez ce fournisseur pour l'instant : les guides des pays le remplacent",
                        "No guide from this provider for now: the country guides replace it"),
            new Pair("Guide TV : la suite se télécharge plus tard, sans gêner la TV",
                        "TV guide: the rest downloads later, without disturbing the TV")
        );
    }

    /**
     * Returns the shared map held in the static field; no copy is made.
     */
    public static final Map<String, String> getEN_REFERENCE_0195() {
        return EN_REFERENCE_0195;
    }
}
