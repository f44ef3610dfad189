/*
 * Gives English text for catalogue-organising reports, guide retry notes, provider setup errors
 * and a date pattern, keyed by the French text. The map is created once when the class loads, and
 * the getter returns that same object each time.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnTextes0067Kt {
    /**
     * Not every value is prose: "dd/MM/yyyy HH:mm:ss" maps to the date pattern "yyyy-MM-dd
     * HH:mm:ss", so English shows year, month, then day, while the time part stays HH:mm:ss. Any
     * replacement must still use valid pattern letters. The "30" in the first key is part of the
     * text, not a placeholder, so it is written out in both languages.
     */
    private static final Map<String, String> EN_TEXTES_0067 = Ranges.mapOf(new Pair("Les 30 derniers contenus visionnés", "The last 30 items watched"), new Pair("Catalogue rangé (organisation intelligente)", "Catalogue organised (smart organising)"), new Pair("quavoLix a classé les chaînes, films et séries dans ses catégories. Le catalogue du fournisseur n'a pas été modifié. Détail ci-dessous : nombre de contenus, durée.", "quavoLix has put the channels, movies and series into its categories. The provider's catalogue was not modified. Details below: number of items, duration."), new Pair("Rangement du catalogue non terminé", "Catalogue organising not finished"), new Pair("Le rangement s'est arrêté avant la fin. Les catégories du fournisseur restent affichées ; il reprendra tout seul. Détail ci-dessous.", "The organising stopped before the end. The provider's categories stay displayed; it will resume on its own. Details below."), new Pair("dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss"), new Pair("Pas de guide chez ce fournisseur : nouvel essai dans la semaine", "No guide from this provider: trying again within the week"), new Pair("Serveur Xtream manquant", "Xtream server missing"), new Pair("Identifiant Xtream manquant", "Xtream username missing"), new Pair("Mot de passe Xtream manquant", "Xtream password missing"), new Pair("Playlist M3U vide ou non reconnue", "M3U playlist empty or not recognised"), new Pair("Réponse fournisseur inattendue", "Unexpected provider response"), new Pair("Mon fournisseur", "My provider"), new Pair("Quelques textes qui n’étaient pas traduits le sont maintenant (messages, démarrage, guide, aide). Rien d’autre ne change.", "A few texts that were not translated now are (messages, start-up, guide, help). Nothing else changes."));

    public static final Map<String, String> getEN_TEXTES_0067() {
        return EN_TEXTES_0067;
    }
}
