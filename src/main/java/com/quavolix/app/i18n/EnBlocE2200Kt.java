/*
 * Maps playback-failure texts to English: a heading, an error label, and one explanation for each
 * cause. The causes are refused access, a stream limit, a title no longer available, network loss,
 * an unsupported format, stopped playback and a provider that misbehaves. One static map is
 * assigned at class initialisation and returned through a getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

/**
 * Traductions de l’ANGLAIS (en) — Bloc E.
 *
 *  - clé = texte FRANÇAIS exact de l’interface → valeur = traduction ANGLAISE.
 */
public final class EnBlocE2200Kt {

    private static final Map<String, String> EN_BLOC_E_2200 = Ranges.mapOf(
            new Pair("Lecture impossible", "Cannot play"),
            new Pair("\u26a0  Erreur", "\u26a0  Error"),
            new Pair("Le fournisseur refuse l'acc\u00e8s \u00e0 ce film. V\u00e9rifiez votre abonnement.", "The provider refuses access to this movie. Check your subscription."),
            new Pair("Le fournisseur limite le nombre de lectures : un autre appareil utilise peut-\u00eatre d\u00e9j\u00e0 l'abonnement. R\u00e9essayez dans un instant.", "The provider limits the number of streams: another device may already be using the subscription. Try again in a moment."),
            new Pair("Ce film n'est plus disponible chez le fournisseur.", "This movie is no longer available from the provider."),
            new Pair("Le r\u00e9seau semble coup\u00e9. V\u00e9rifiez la connexion, puis r\u00e9essayez.", "The network seems to be down. Check the connection, then try again."),
            new Pair("Ce film ne peut pas \u00eatre lu par la TV (format non pris en charge).", "The TV cannot play this movie (unsupported format)."),
            new Pair("La lecture s'est arr\u00eat\u00e9e. Vous pouvez r\u00e9essayer.", "Playback stopped. You can try again."),
            new Pair("Le fournisseur ne r\u00e9pond pas correctement. R\u00e9essayez dans un instant.", "The provider is not responding properly. Try again in a moment.")
    );

    /**
     * Returns the shared static map directly, never a new one.
     */
    public static final Map<String, String> getEN_BLOC_E_2200() {
        return EN_BLOC_E_2200;
    }
}
