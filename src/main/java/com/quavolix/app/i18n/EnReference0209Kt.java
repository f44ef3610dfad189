/*
 * Pairs four French lines about live TV, replay from live and the provider connection with their
 * English wording, and keeps them in one static map built at class load. Each Pair takes the
 * French text first and the English text second, and the getter returns the resulting map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0209Kt {
    /**
     * Figures inside the texts, such as the 45- and 18-second reserve, appear the same in both
     * languages, so a changed French value needs the same change on the English side.
     */
    private static final Map<String, String> EN_REFERENCE_0209 = Ranges.mapOf(new Pair("Le fournisseur n’a pas encore libéré la connexion d’avant. Choisissez la chaîne à nouveau dans une minute.", "The provider has not yet released the previous connection. Choose the channel again in a minute."), new Pair("Replay depuis le direct : tout près du direct, la suite est chargée avant que la réserve soit vide ; plus de coupure toutes les deux minutes.", "Replay from live TV: close to live, the next part is loaded before the reserve runs out; no more break every two minutes."), new Pair("TV en direct : quand le fournisseur reconnecte la chaîne, l’image continue sur la réserve au lieu de s’arrêter ; « abonnement utilisé ailleurs » n’apparaît plus quand le fournisseur est seulement occupé.", "Live TV: when the provider reconnects the channel, the picture keeps playing from the reserve instead of stopping; “subscription used elsewhere” no longer appears when the provider is only busy."), new Pair("TV en direct, réglage « Agressif » : réserve de 45 secondes au lieu de 18 ; elle se construit peu à peu et l’image a un peu plus de retard sur le direct.", "Live TV, “Aggressive” setting: a 45-second reserve instead of 18; it builds up gradually and the picture is a little further behind live."));

    public static final Map<String, String> getEN_REFERENCE_0209() {
        return EN_REFERENCE_0209;
    }
}
