/*
 * Forwards a click on an episode card to a static handler, passing the fiche and the card captured
 * at construction.
 */
package com.quavolix.app.ui.marvin.fiche;

import android.view.View;

/** Transmet le clic d'une carte d'épisode à la fiche. */
public final class EpisodeClickListener implements View.OnClickListener {
    public final EpisodesFiche.CarteEpisode carteEpisode;
    public final EpisodesFiche episodesfiche;

    public EpisodeClickListener(EpisodesFiche.CarteEpisode carteEpisode, EpisodesFiche episodesfiche) {
        this.carteEpisode = carteEpisode;
        this.episodesfiche = episodesfiche;
    }

    @Override
    public final void onClick(View view) {
        // The card and fiche are fixed per listener, so each card needs its own instance.
        EpisodesFiche.CarteEpisode.onClicCarte(episodesfiche, carteEpisode, view);
    }
}
