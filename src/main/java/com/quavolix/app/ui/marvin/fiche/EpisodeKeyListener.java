/*
 * Forwards key events on an episode card to a static handler, along with the fiche and card
 * captured at construction.
 */
package com.quavolix.app.ui.marvin.fiche;

import android.view.KeyEvent;
import android.view.View;

/** Transmet les touches d'une carte d'épisode à la fiche. */
public final class EpisodeKeyListener implements View.OnKeyListener {
    public final EpisodesFiche.CarteEpisode carteEpisode;
    public final EpisodesFiche episodesfiche;

    public EpisodeKeyListener(EpisodesFiche.CarteEpisode carteEpisode, EpisodesFiche episodesfiche) {
        this.carteEpisode = carteEpisode;
        this.episodesfiche = episodesfiche;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Returning the handler's result lets Android treat the key as consumed when it is true
        // and pass it on otherwise.
        return EpisodesFiche.CarteEpisode.onToucheCarte(episodesfiche, carteEpisode, view, keyCode, keyEvent);
    }
}
