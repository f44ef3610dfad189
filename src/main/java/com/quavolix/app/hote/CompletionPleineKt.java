/*
 * Starts full TMDB completion for the active profile. The running CompletionPleine is stored on
 * the activity, and each launcher returns without doing anything while one is stored or when there
 * is no active profile. lancerCompletionPleineTout starts films first and passes a
 * CompletionCallback that wraps a CompletionPleineFunction for the series part. It starts series
 * directly only when no films remain. lancerCompletionSeriesCorps starts the series run with the
 * Triple it receives.
 */
package com.quavolix.app.hote;

import com.quavolix.app.MainActivity;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.metadata.RegleCompletionPleine;
import com.quavolix.app.metadata.TmdbCatalogCompleter;

import kotlin.jvm.functions.Function1;
import unnamed.CompletionCallback;
import unnamed.CompletionPleineFunction;
import kotlin.Triple;
import kotlin.Unit;

// Completion pleine TMDB sur le profil actif : une seule a la fois.
public final class CompletionPleineKt {

    public static Unit lancerCompletionSeries(RegleCompletionPleine.Chiffres chiffresSeries, MainActivity activite, ConnectionProfile profil, long pauseSeries, Triple entree) {
        return lancerCompletionSeriesCorps(chiffresSeries, activite, profil, pauseSeries, entree);
    }

    public static Unit notifierChiffresFilms(CompletionPleineFunction suite, int initialCount, int movies, long series) {
        return notifierChiffresFilmsCorps(suite, initialCount, movies, series);
    }

    public static final void lancerCompletionPleine(MainActivity activite, TmdbCatalogCompleter.Plein mode, RegleCompletionPleine.Chiffres chiffres, long pauseInitialeMs) {
        if (activite.getCompletionPleine$app() != null) {
            return;
        }

        ConnectionProfile profil = activite.getActiveProfile$app();
        if (profil == null) {
            return;
        }

        // The completion is started before it is stored; the check above is the only guard against
        // running two at once.
        CompletionPleine completion = new CompletionPleine(activite, mode, profil, null, null);
        completion.lancer(chiffres, pauseInitialeMs);
        activite.setCompletionPleine$app(completion);
    }

    // Films d'abord ; les series suivent a la fin des films, ou tout de suite s'il ne reste pas de films.
    public static final void lancerCompletionPleineTout(MainActivity activite, RegleCompletionPleine.Chiffres chiffresVod, long pauseVod, RegleCompletionPleine.Chiffres chiffresSeries, long pauseSeries) {
        if (activite.getCompletionPleine$app() != null) {
            return;
        }

        ConnectionProfile profil = activite.getActiveProfile$app();
        if (profil == null) {
            return;
        }

        // A null Chiffres or a remaining count of 0 means there is nothing to complete for that
        // kind.
        boolean vodRestant = chiffresVod != null && chiffresVod.getRestant() > 0;
        boolean seriesRestant = chiffresSeries != null && chiffresSeries.getRestant() > 0;

        // The series continuation is built even when neither branch below uses it.
        CompletionPleineFunction suiteSeries = new CompletionPleineFunction(chiffresSeries, activite, profil, pauseSeries);

        CompletionCallback apresVod = null;

        if (vodRestant && chiffresVod != null) {
            if (seriesRestant) {
                // apresVod stays null when no series remain, so the film run has nothing to start
                // after it ends.
                apresVod = new CompletionCallback(suiteSeries, (byte) 1);
            }
            CompletionPleine cpFilms = new CompletionPleine(activite, TmdbCatalogCompleter.Plein.FILMS, profil, apresVod, null);
            cpFilms.lancer(chiffresVod, pauseVod);
            activite.setCompletionPleine$app(cpFilms);
        } else if (seriesRestant) {
            // With no films left, the series continuation is invoked directly, with a null entry.
            suiteSeries.invoke(null);
        }

    }

    private static final Unit notifierChiffresFilmsCorps(Function1 action, int initialCount, int movies, long series) {
        // The three counts are packed into a Triple and passed on to action.
        action.invoke(new Triple(initialCount, movies, series));
        return Unit.INSTANCE;
    }

    private static final Unit lancerCompletionSeriesCorps(RegleCompletionPleine.Chiffres chiffresSeries, MainActivity activite, ConnectionProfile profil, long pauseSeries, Triple entree) {
        // Checked again at this point because another completion may have been stored since the
        // chain was built; a null chiffresSeries also skips the start.
        if (chiffresSeries != null && activite.getCompletionPleine$app() == null) {
            // The received entree is passed to the series run; the film run receives null in this
            // position.
            CompletionPleine cpSeries = new CompletionPleine(activite, TmdbCatalogCompleter.Plein.SERIES, profil, null, entree);
            cpSeries.lancer(chiffresSeries, pauseSeries);
            activite.setCompletionPleine$app(cpSeries);
        }

        return Unit.INSTANCE;
    }
}
