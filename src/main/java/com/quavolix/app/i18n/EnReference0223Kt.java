/*
 * Provides the French and English texts for deleting a subscription, restoring a backup, erasing
 * data in the background, a movie loading report and actor-coverage lines in search. All of them
 * sit in one static map with a plain getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0223Kt {
    /**
     * Twelve pairs, French first. Both "Résultats limités" texts take two integer arguments in
     * order: %1$d is the count with known actors and %2$d is the total. With 120 and 800, the
     * English reads "actors are known for 120 of 800 movies and series". Both indices stay fixed
     * even though the English words around them move. These French texts use the straight
     * apostrophe ', which is a different character from the ’ in neighbouring files, so the two
     * spellings are not equal strings.
     */
    private static final Map<String, String> EN_REFERENCE_0223 = Ranges.mapOf(new Pair("avant restauration", "before restore"), new Pair("Résultats limités : les acteurs sont connus pour %1$d films et séries sur %2$d. Ajoutez une clé TMDB (Réglages › Services en ligne) pour couvrir tout le catalogue.", "Limited results: actors are known for %1$d of %2$d movies and series. Add a TMDB key (Settings › Online services) to cover the whole catalogue."), new Pair("Résultats limités : les acteurs sont connus pour %1$d films et séries sur %2$d. Le remplissage continue en arrière-plan.", "Limited results: actors are known for %1$d of %2$d movies and series. Filling continues in the background."), new Pair("« %1$s » est supprimé. Ses données s'effacent en arrière-plan, sans gêner la TV.", "“%1$s” is deleted. Its data is being erased in the background, without disturbing the TV."), new Pair("La suppression n'a pas pu se faire. Réessayez.", "The deletion could not be done. Try again."), new Pair("Fin de l'effacement des anciennes données de cet abonnement, puis chargement…", "Finishing erasing this subscription's old data, then loading…"), new Pair("Effacement pas terminé : réessayez.", "Erasing not finished: try again."), new Pair("Films : relevé de chargement", "Movies: loading report"), new Pair("Un film a mis longtemps à se charger ou n'a pas pu être chargé : durée de chaque étape (TMDB, fournisseur), ce qui l'a retardé. Diagnostic seulement.", "A movie took long to load or could not be loaded: time of each step (TMDB, provider), what delayed it. Diagnostics only."), new Pair("Fiches des films et des séries : elles ne restent plus bloquées par la mise à jour du guide ou du catalogue.", "Movie and series details: they no longer stay blocked by the guide or catalogue update."), new Pair("Restaurer une sauvegarde ne supprime plus aucun abonnement ; supprimer un abonnement est immédiat.", "Restoring a backup no longer deletes any subscription; deleting a subscription is immediate."), new Pair("Recherche : une ligne dit quand les acteurs ne sont pas encore connus pour tout le catalogue.", "Search: a line says when actors are not yet known for the whole catalogue."));

    /**
     * Returns the field itself, so all callers share one object.
     */
    public static final Map<String, String> getEN_REFERENCE_0223() {
        return EN_REFERENCE_0223;
    }
}
