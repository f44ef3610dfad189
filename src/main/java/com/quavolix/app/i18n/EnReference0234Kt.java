/*
 * Translates the French text of the TMDB record-completion feature into English. This covers
 * progress counts, time estimates, stop and pause notices and the final summaries for movies and
 * series. The pairs are put into a static map once, when the class loads, and the getter returns
 * that map. TMDB is unchanged in both languages.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0234Kt {

    /**
     * The formatter treats %% as a literal percent sign, not as an argument, so "%1$d fiches
     * complètes sur %2$d (%3$d %%)" takes three integers: 120, 150 and 80 give "120 complete
     * records out of 150 (80 %)". "%1$s fiches faites sur %2$s" takes its counts as %s instead, so
     * already-formatted text fits there. Capitalised keys such as "COMPLÉTER TOUTES LES FICHES"
     * are entries separate from any lower-case form.
     */
    private static final Map<String, String> EN_REFERENCE_0234 = Ranges.mapOf(new Pair("%1$d fiches complètes sur %2$d (%3$d %%)", "%1$d complete records out of %2$d (%3$d %%)"), new Pair("%1$d fiches complétées", "%1$d records completed"), new Pair("%1$d fiches non trouvées", "%1$d records not found"), new Pair("%1$d fiches à compléter, environ %2$s.", "%1$d records to complete, about %2$s."), new Pair("%1$s fiches faites sur %2$s", "%1$s records done out of %2$s"), new Pair("Ajoutez d'abord votre clé TMDB, juste au-dessus.", "First add your TMDB key, just above."), new Pair("Arrêté avant la fin : ce qui est fait est gardé, la suite reprendra au prochain appui.", "Stopped before the end: what is done is kept, the rest will continue next time you press."), new Pair("Bilan", "Summary"), new Pair("COMPLÉTER TOUTES LES FICHES", "COMPLETE ALL RECORDS"), new Pair("Calcul en cours…", "Calculating…"), new Pair("Chiffres indisponibles pour le moment.", "Figures not available right now."), new Pair("Compléter toutes les fiches des films", "Complete all movie records"), new Pair("Compléter toutes les fiches des séries", "Complete all series records"), new Pair("Durée : %1$s", "Duration: %1$s"), new Pair("La lecture s'arrête pendant l'opération. Vous pouvez arrêter à tout moment : ce qui est fait est gardé.", "Playback stops during the operation. You can stop at any time: what is done is kept."), new Pair("Non trouvées : %1$d · Restant à faire : %2$d", "Not found: %1$d · Still to do: %2$d"), new Pair("Pause demandée par TMDB, la suite reprend toute seule", "Pause requested by TMDB, it will continue on its own"), new Pair("Résumés, acteurs et photos depuis TMDB. La lecture s'arrête pendant l'opération.", "Summaries, actors and photos from TMDB. Playback stops during the operation."), new Pair("Résumés, acteurs et photos sont ajoutés. La lecture reprendra à la fin.", "Summaries, actors and photos are being added. Playback will resume at the end."), new Pair("Temps estimé : %1$s", "Estimated time: %1$s"), new Pair("Tout compléter", "Complete all"), new Pair("Tout est déjà complété.", "Everything is already complete."), new Pair("arrêté avant la fin, la suite reprendra au prochain appui", "stopped before the end, the rest will continue next time you press"), new Pair("encore environ %1$s", "about %1$s left"), new Pair("moins d'une minute", "less than a minute"), new Pair("Fiches des films : %1$d complétées, %2$d non trouvées · temps estimé %3$s, temps réel %4$s", "Movie records: %1$d completed, %2$d not found · estimated time %3$s, actual time %4$s"), new Pair("Fiches des séries : %1$d complétées, %2$d non trouvées · temps estimé %3$s, temps réel %4$s", "Series records: %1$d completed, %2$d not found · estimated time %3$s, actual time %4$s"));

    /**
     * Returns the same map on every call. Keys are whole sentences including the final period, so
     * "Tout est déjà complété" without its period has no entry.
     */
    public static final Map<String, String> getEN_REFERENCE_0234() {
        return EN_REFERENCE_0234;
    }
}
