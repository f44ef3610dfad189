/*
 * Keeps the episode list of a SeriesPage in step with an EtatFicheSerie and decides where focus
 * lands in it. dessinerEpisodes swaps in the new episodes and clamps the selected index, the mark
 * and progress helpers build per-row texts, and the focus helpers move selection and focus to an
 * episode or a button. All of them share the page's visibleEpisodes, selectedEpisodeIndex and
 * episode list view, and most refresh the play button through
 * SeriesSaisonsKt.updateEpisodePlayButton after changing the index.
 */
package com.quavolix.app.ui.series;

import android.widget.BaseAdapter;
import android.widget.Button;

import com.quavolix.app.fiche.EpisodeFiche;
import com.quavolix.app.fiche.EtatFicheSerie;

import java.util.ArrayList;
import java.util.Collection;

import unnamed.ArrayUtils;
import unnamed.FocusButtonRunnable;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.EqualsUtil;
import unnamed.ThemeColors;

/** La liste des épisodes en mode moderne : dessin, marques, progression et focus. */
public final class SeriesEpisodesKt {

    public static void restoreEpisodeFocus(SeriesPage page, String fromId) {
        focusHistoryPlayback$lambda$4(page, fromId);
    }

    public static void focusButtonIfActive(SeriesPage page, Button button) {
        focusHistoryPlayback$lambda$5(page, button);
    }

    private static final void focusHistoryPlayback$lambda$4(SeriesPage page, String fromId) {
        // Does nothing once the page is released, renders a series other than fromId, or has no
        // episodes, so a late request cannot move focus on a page that has changed.
        if (page.getReleased$app()) {
            return;
        }
        if (!EqualsUtil.areEqual(page.getRenderedSeriesId$app(), fromId) || page.getVisibleEpisodes$app().isEmpty()) {
            return;
        }
        // Clamps the stored index to the current list before selecting it, e.g. 7 with 5 episodes
        // becomes 4.
        page.setSelectedEpisodeIndex$app(MathUtils.clamp(page.getSelectedEpisodeIndex$app(), 0, ArrayUtils.lastIndex(page.getVisibleEpisodes$app())));
        page.getEpisodeList$app().setSelection(page.getSelectedEpisodeIndex$app());
        SeriesSaisonsKt.updateEpisodePlayButton(page);
        page.getEpisodeList$app().requestFocus();
    }

    private static final void focusHistoryPlayback$lambda$5(SeriesPage page, Button button) {
        if (!page.getReleased$app()) {
            button.requestFocus();
        }
    }

    public static final void dessinerEpisodes(SeriesPage page, EtatFicheSerie fiche) {
        // Collects the episode ids of the new state and of the displayed list, so a reload with
        // the same ids in the same order is told apart from a real change.
        Collection<String> ficheIds = new ArrayList<>(IterableUtils.collectionSizeOrDefault(fiche.getEpisodes(), 10));
        for (EpisodeFiche episodeFiche : fiche.getEpisodes()) {
            ficheIds.add(episodeFiche.getId());
        }
        Collection<String> visibleIds = new ArrayList<>(IterableUtils.collectionSizeOrDefault(page.getVisibleEpisodes$app(), 10));
        for (EpisodeFiche episodeFiche : page.getVisibleEpisodes$app()) {
            visibleIds.add(episodeFiche.getId());
        }
        boolean sameOrder = ficheIds.equals(visibleIds);
        page.setVisibleEpisodes$app(fiche.getEpisodes());
        // When the episodes changed and the list does not hold focus, selection moves to the first
        // episode flagged getCible, or to 0 if none is; a focused list keeps its index so the
        // user's position is not lost.
        if (!sameOrder && !page.getEpisodeList$app().hasFocus()) {
            int focusIndex = -1;
            int index = 0;
            for (EpisodeFiche episodeFiche : fiche.getEpisodes()) {
                if (episodeFiche.getCible()) {
                    focusIndex = index;
                    break;
                }
                index++;
            }
            if (focusIndex < 0) {
                focusIndex = 0;
            }
            page.setSelectedEpisodeIndex$app(focusIndex);
        }
        int lastEpisodeIndex = page.getVisibleEpisodes$app().size() - 1;
        // An empty list gives lastEpisodeIndex = -1, so the upper bound is forced to 0 and the
        // index becomes 0 instead of clamping into an invalid range.
        page.setSelectedEpisodeIndex$app(MathUtils.clamp(page.getSelectedEpisodeIndex$app(), 0, lastEpisodeIndex < 0 ? 0 : lastEpisodeIndex));
        SeriesSaisonsKt.updateEpisodePlayButton(page);
        BaseAdapter episodeAdapter$app = page.getEpisodeAdapter$app();
        // The adapter may not exist yet; then only the page state is updated.
        if (episodeAdapter$app != null) {
            episodeAdapter$app.notifyDataSetChanged();
        }
        // Scroll position is reset only when the ids changed, so redrawing the same episodes keeps
        // the list where it was.
        if (!sameOrder && !page.getVisibleEpisodes$app().isEmpty()) {
            page.getEpisodeList$app().setSelection(page.getSelectedEpisodeIndex$app());
        }
    }

    public static final String episodeMark(SeriesPage page, EpisodeFiche episode) {
        // A saved position wins over completion: positionMs > 0 shows the play mark even at
        // progression 1.0, and the check mark needs progression exactly 1.0.
        if (episode.getPositionMs() > 0L) {
            return "▶ ";
        }
        Float progression = episode.getProgression();
        if (progression != null && progression.floatValue() == 1.0f) {
            return "✓ ";
        }
        return "";
    }

    public static final String episodeProgressText(SeriesPage page, EpisodeFiche episode) {
        Number it = episode.getProgression();
        if (it != null) {
            // The nested comparison reduces to positionMs > 0, so the percentage appears only for
            // a started episode with a known progression.
            Number value = ((episode.getPositionMs() > 0L ? 1 : (episode.getPositionMs() == 0L ? 0 : -1)) > 0 ? 1 : 0) != 0 ? it : null;
            if (value != null) {
                float f = value.floatValue();
                // The cast truncates, e.g. progression 0.456 gives 45.
                return ThemeColors.concat((int) (f * 100.0f), " %");
            }
        }
        // Otherwise falls back to the duration text, or to an empty string when it is null.
        String duree = episode.getDuree();
        return duree == null ? "" : duree;
    }

    public static final boolean focusCurrentModernEpisode(SeriesPage page) {
        // Returns false on an empty list so the caller can put focus elsewhere.
        if (page.getVisibleEpisodes$app().isEmpty()) {
            return false;
        }
        int index = MathUtils.clamp(page.getSelectedEpisodeIndex$app(), 0, ArrayUtils.lastIndex(page.getVisibleEpisodes$app()));
        page.setSelectedEpisodeIndex$app(index);
        page.getEpisodeList$app().setSelection(index);
        page.getEpisodeList$app().requestFocus();
        return true;
    }

    /**
     * Pose le focus demandé par l'historique : sur l'épisode ciblé quand la liste est prête,
     * sinon, une fois la fiche chargée, sur le bouton des saisons ou à défaut sur le bouton favori.
     */
    public static final void focusHistoryPlayback(SeriesPage page) {
        if (!page.getPendingHistoryFocus$app() || page.getReleased$app()) {
            return;
        }
        // Without a fiche the pending flag stays set, so a later call can still apply it.
        EtatFicheSerie fiche = page.etatSerie();
        if (fiche == null) {
            return;
        }
        if (page.getVisibleEpisodes$app().isEmpty()) {
            // While the fiche is still loading with no episodes shown, the request stays pending;
            // if loading is over and there are still no episodes, focus goes to a button instead.
            if (SeriesFicheKt.ficheEnChargement(page, fiche)) {
                return;
            }
        } else {
            // Cleared before posting so this request is not handled twice.
            page.setPendingHistoryFocus$app(false);
            SeriesPage seriesPage = page;
            String serieId = fiche.getId();
            int focusIndex = -1;
            int index = 0;
            for (EpisodeFiche episodeFiche : seriesPage.getVisibleEpisodes$app()) {
                if (episodeFiche.getCible()) {
                    focusIndex = index;
                    break;
                }
                index++;
            }
            if (focusIndex < 0) {
                focusIndex = 0;
            }
            seriesPage.setSelectedEpisodeIndex$app(focusIndex);
            // Posting defers the focus change to the list's message queue, with the series id
            // captured alongside.
            seriesPage.getEpisodeList$app().post(() -> restoreEpisodeFocus(seriesPage, serieId));
            return;
        }
        page.setPendingHistoryFocus$app(false);
        // Prefers the modern seasons button and falls back to the favourite button when there is
        // none.
        Button button = page.getModernSeasonButton$app() != null ? page.getModernSeasonButton$app() : page.getFavoriteButton$app();
        button.post(new FocusButtonRunnable(page, button, (byte) 0));
    }
}
