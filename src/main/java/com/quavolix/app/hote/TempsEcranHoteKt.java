/*
 * Pauses every page of the host activity that can play, then later resumes a subset of them.
 * arreterLesLectures touches the TV, film, series, EPG, Marvin and search pages plus the replay
 * and Marvin coordinators. reprendrePagesSansLecture resumes only the TV, film and series pages,
 * so this code leaves the others paused. Each page is skipped when the activity does not currently
 * hold it.
 */
package com.quavolix.app.hote;

import com.quavolix.app.MainActivity;
import com.quavolix.app.epg.EpgPage;
import com.quavolix.app.ui.films.FilmPage;
import com.quavolix.app.ui.marvin.PageMarvin;
import com.quavolix.app.ui.recherche.PageRechercheLoupe;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageCycleKt;

public final class TempsEcranHoteKt {
    public static final void arreterLesLectures(MainActivity activity) {
        TvPage tvPage = activity.getTvPage$app();
        if (tvPage != null) {
            TvPageCycleKt.onHostPauseForSingleConnection(tvPage);
        }
        FilmPage filmPage = activity.getFilmPage$app();
        if (filmPage != null) {
            filmPage.onHostPauseForSingleConnection();
        }
        SeriesPage seriesPage = activity.getSeriesPage$app();
        if (seriesPage != null) {
            seriesPage.onHostPauseForSingleConnection();
        }
        EpgPage epgPage = activity.getEpgPage$app();
        if (epgPage != null) {
            epgPage.onHostPauseForSingleConnection();
        }
        // Unlike the pages, the two coordinators are called unconditionally, with no null check.
        activity.getReplayCoordinator$app().onHostPause();
        activity.getMarvinCoordinator$app().onHostPause();
        PageMarvin pageMarvin = activity.getMarvinPage$app();
        if (pageMarvin != null) {
            pageMarvin.onHostPause();
        }
        PageRechercheLoupe pageRechercheLoupe = activity.getSearchPage$app();
        if (pageRechercheLoupe != null) {
            pageRechercheLoupe.onHostPause();
        }
    }

    public static final void reprendrePagesSansLecture(MainActivity activity) {
        TvPage tvPage = activity.getTvPage$app();
        if (tvPage != null) {
            // Set to false before onHostResume, so the TV page resumes with that flag off.
            tvPage.setResumeAfterHostPause$app(false);
            TvPageCycleKt.onHostResume(tvPage);
        }
        FilmPage filmPage = activity.getFilmPage$app();
        if (filmPage != null) {
            filmPage.onHostResume();
        }
        SeriesPage seriesPage = activity.getSeriesPage$app();
        if (seriesPage != null) {
            seriesPage.onHostResume();
        }
    }
}
