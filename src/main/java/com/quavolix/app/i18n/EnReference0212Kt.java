/*
 * Gathers the French messages of this set about list updates, search, replay, guides, cleaning and
 * provider refusals, each paired with its English wording in an Pair. Ranges.mapOf turns the rows
 * into one static map built at class load, which the getter returns. Several texts are format
 * strings whose %1$s argument a caller supplies. A few contain line breaks or separators that both
 * languages reproduce.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0212Kt {
    /**
     * The entry starting with \n keeps that leading line break in the English too, so whatever
     * text comes before it ends and this one starts on a new line, with the string given for %1$s
     * placed right after on. The update line keeps the double spaces around each middle dot on
     * both sides. The deletion message holds two \n in a row, which leaves a blank line before the
     * restart sentence. Its French text uses a plain apostrophe where most other entries use ’, so
     * it must be matched exactly as written. The two guide-date entries share the prefix
     * Provider's guide from %1$s, and one adds the note about updating; each takes one string.
     */
    private static final Map<String, String> EN_REFERENCE_0212 = Ranges.mapOf(new Pair("MARVIN sur tablette : la liste des listes s’ouvre d’un appui sur « LISTE », la colonne des chaînes de la TV défile au doigt, et la grille des films et des séries défile sur toute sa hauteur.", "MARVIN on tablet: the list of lists opens with a tap on “LIST”, the TV channel column scrolls with your finger, and the movies and series grid scrolls over its full height."), new Pair("Dernière mise à jour non aboutie  ·  vos listes enregistrées sont utilisées  ·  Mes abonnements › Mettre à jour maintenant pour réessayer", "Last update not completed  ·  your saved lists are used  ·  My subscriptions › Update now to try again"), new Pair("\nDernière tentative non aboutie le %1$s. Mes abonnements › Mettre à jour maintenant pour réessayer.", "\nLast attempt failed on %1$s. My subscriptions › Update now to try again."), new Pair("Recherche impossible pour le moment. Réessayez.", "Search is not possible right now. Try again."), new Pair("Cette émission ne peut pas être rejouée chez votre fournisseur.", "This programme cannot be replayed with your provider."), new Pair("serveur du fournisseur introuvable : vérifiez internet et l’adresse de l’abonnement", "provider server not found: check the internet and the subscription address"), new Pair("Les guides des pays cochés dans Mes guides complètent celui de votre fournisseur. Une chaîne a le mauvais guide : OK maintenu sur la chaîne, puis « Guide pas bon ? ».", "The country guides ticked in My guides complete your provider's guide. A channel has the wrong guide: hold OK on the channel, then “Wrong guide?”."), new Pair("Guide du fournisseur actif, guides publics et guides personnels. Les films et séries ne sont pas rechargés.", "Active provider's guide, public guides and your own guides. Movies and series are not reloaded."), new Pair("Le fournisseur refuse : une autre lecture est peut-être ouverte avec cet abonnement. Fermez-la puis réessayez.", "The provider refuses: another playback may be open with this subscription. Close it and try again."), new Pair("Le fournisseur refuse la connexion. Une autre connexion est peut-être ouverte ailleurs : fermez-la, puis appuyez sur OK pour réessayer.", "The provider refuses the connection. Another connection may be open elsewhere: close it, then press OK to try again."), new Pair("Guide du fournisseur du %1$s · se met à jour quand aucune chaîne ne joue", "Provider's guide from %1$s · updates when no channel is playing"), new Pair("Guide du fournisseur du %1$s", "Provider's guide from %1$s"), new Pair("émission", "programme"), new Pair("émissions", "programmes"), new Pair("Messages plus clairs (mise à jour non aboutie, recherche, replay impossible, abonnement utilisé ailleurs) ; la Recherche trouve aussi les émissions du guide dans toutes les interfaces ; la date du guide du fournisseur se voit ; un guide inchangé ne se relance plus sans fin.", "Clearer messages (update not completed, search, replay not possible, subscription in use elsewhere); Search also finds guide programmes in every interface; the date of the provider's guide is shown; an unchanged guide no longer restarts endlessly."), new Pair("Le fournisseur ne reconnaît pas cette adresse. Vérifiez l’adresse saisie.", "The provider does not recognise this address. Check the address you entered."), new Pair("%1$s : erreur inattendue", "%1$s: unexpected error"), new Pair("Sous-titres indisponibles pour le moment. Réessayez.", "Subtitles are not available right now. Try again."), new Pair("L'effacement n'est pas allé jusqu'au bout.\n\nquavoLix va redémarrer.", "The deletion did not complete.\n\nquavoLix will restart."), new Pair("Nettoyage impossible pour le moment. Réessayez.", "Cleaning is not possible right now. Try again."), new Pair("Échec : ce guide n’a pas pu être lu", "Failed: this guide could not be read"), new Pair("Serveur : trop de demandes. Réessayez plus tard.", "Server: too many requests. Try again later."));

    /**
     * Returns the map built once at class load; every caller shares that one instance.
     */
    public static final Map<String, String> getEN_REFERENCE_0212() {
        return EN_REFERENCE_0212;
    }
}
