/*
 * Takes one snapshot of the signals that show whether video is really being drawn. The snapshot
 * holds the rendered-frame count, the time since the last network byte, the buffer delay and two
 * play-state flags. The player is always cast to ExoPlayerImpl. The single shared INSTANCE keeps
 * no state between calls.
 */
package com.quavolix.app.moteur;

import androidx.media3.exoplayer.ExoPlayerImpl;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.surveillance.CompteurOctets;

import androidx.media3.exoplayer.DecoderCounters;

/**
 * Relève, à la demande, les signaux qui montrent si la vidéo affiche vraiment une image.
 */
public final class ReleveImages {

    public static final ReleveImages INSTANCE = new ReleveImages();

    private ReleveImages() {}

    /**
     * The count stays null when there is no video format, the width is not positive, there are no
     * counters, or reading them throws; a read failure is logged and does not stop the snapshot.
     */
    public final DiagnosticImage.Releve releve(ExoPlayer moteur, long maintenant, long delaiBufferMs) {
        Long compteur;
        try {
            compteur = null;
            ExoPlayerImpl lecteur = (ExoPlayerImpl) moteur;
            lecteur.verifyApplicationThread();
            if (lecteur.videoFormat != null) {
                lecteur.verifyApplicationThread();
                if (lecteur.getVideoSize().width > 0) {
                    lecteur.verifyApplicationThread();
                    DecoderCounters compteurs = lecteur.videoDecoderCounters;
                    if (compteurs != null) {
                        // Bloc vide : attend la fin d'une mise à jour en cours des compteurs.
                        synchronized (compteurs) {}
                        compteur = (long) compteurs.renderedOutputBufferCount;
                    }
                }
            }
        } catch (Throwable e) {
            compteur = null;
            Erreurs.INSTANCE.noter("moteur", "lire le compteur d'images", e);
        }
        long dernierOctet = CompteurOctets.INSTANCE.dernierOctetMs();
        // A last-byte time of zero or less means no byte has been seen, so the gap is null; for
        // example, now 5000 and last byte 4200 give 800.
        Long ecartOctets = (dernierOctet > 0) ? Long.valueOf(maintenant - dernierOctet) : null;
        boolean enChargement = false;
        boolean enLecture = false;
        int etat = ((ExoPlayerImpl) moteur).getPlaybackState();
        // Buffering counts as loading only when estPret is true; ready counts as playing only when
        // estPret is true and the error code is 0.
        if (etat == Player.STATE_BUFFERING) enChargement = ((ExoPlayerImpl) moteur).getPlayWhenReady();
        if (etat == Player.STATE_READY) {
            enLecture = ((ExoPlayerImpl) moteur).getPlayWhenReady()
                    && ((ExoPlayerImpl) moteur).getPlaybackSuppressionReason() == 0;
        }
        return new DiagnosticImage.Releve(
                maintenant,
                compteur,
                ecartOctets,
                Math.max(0, delaiBufferMs),
                enChargement,
                enLecture
        );
    }
}
