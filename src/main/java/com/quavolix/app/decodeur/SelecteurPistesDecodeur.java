/*
 * Watches the base selector's video choice without changing it. After super.selectVideoTrack
 * returns, the format of the first selected track index goes to GardienDecodeur.surFormat. The
 * same Pair is then returned untouched, so playback sees exactly what the base selector chose.
 */
package com.quavolix.app.decodeur;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import androidx.media3.common.Format;

import android.content.Context;
import android.util.Pair;


/**
 * Sélecteur de pistes qui dit son mot sur la piste retenue
 * (cf. {@link GardienDecodeur}).
 *
 * Le choix vidéo du sélecteur de base est rendu tel quel ; le format de la
 * première piste retenue est au passage remis au gardien.
 */
public final class SelecteurPistesDecodeur extends DefaultTrackSelector {

    private final GardienDecodeur gardien;

    public SelecteurPistesDecodeur(Context contexte, GardienDecodeur gardien) {
        super(contexte);
        this.gardien = gardien;
    }

    @Override
    public Pair<ExoTrackSelection.Definition, Integer> selectVideoTrack(
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
            int[][][] rendererFormatSupports,
            int[] rendererMixedMimeTypeAdaptationSupports,
            DefaultTrackSelector.Parameters params,
            String selectedAudioLanguage) {

        Pair<ExoTrackSelection.Definition, Integer> choix = super.selectVideoTrack(
                mappedTrackInfo, rendererFormatSupports, rendererMixedMimeTypeAdaptationSupports,
                params, selectedAudioLanguage);
        // A null pair or null choice means no video track was picked, and nothing is reported to
        // the guardian.
        if (choix == null || choix.first == null) return choix;

        ExoTrackSelection.Definition surcharge = choix.first;
        // An empty track array has no index 0, so it is skipped instead of throwing.
        if (surcharge.tracks.length == 0) return choix;

        // tracks holds indices into the group's formats; e.g. tracks = {2, 0} reports formats[2].
        Format retenu = surcharge.mediaTrackGroup.formats[surcharge.tracks[0]];
        gardien.surFormat(retenu);
        return choix;
    }
}
