/*
 * Builds localized count sentences for a person's titles in the subscription, choosing singular or
 * plural forms and deciding which kinds to mention.
 */
package com.quavolix.app.ui.recherche;

import com.quavolix.app.i18n.Tr;

public final class TexteActeur {

    public static final TexteActeur INSTANCE = new TexteActeur();

    private TexteActeur() {
    }

    public final String dansAbonnement(int films, int series) {
        Tr tr = Tr.INSTANCE;
        String quantiteFilms = films == 1 ? tr.t("1 film") : tr.f("%1$d films", new Object[]{films});
        String quantiteSeries = series == 1 ? tr.t("1 série") : tr.f("%1$d séries", new Object[]{series});
        // Only kinds with a positive count are named: 2 films and 0 series gives "2 films dans
        // votre abonnement", and none at all gives the nothing-yet message.
        if (films > 0 && series > 0) {
            return tr.f("%1$s et %2$s dans votre abonnement", new Object[]{quantiteFilms, quantiteSeries});
        } else if (series > 0) {
            return tr.f("%1$s dans votre abonnement", new Object[]{quantiteSeries});
        } else {
            return films > 0 ? tr.f("%1$s dans votre abonnement", new Object[]{quantiteFilms}) : tr.t("Rien dans votre abonnement pour l’instant");
        }
    }

    public final String titres(int nombreparmis) {
        // The plural is used only above one, so 0 reads as "0 titre".
        return nombreparmis + " " + (nombreparmis > 1 ? Tr.INSTANCE.t("titres") : Tr.INSTANCE.t("titre"));
    }
}
