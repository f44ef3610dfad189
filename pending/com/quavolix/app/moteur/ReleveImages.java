/*
 * Takes one snapshot of the signals that show whether video is really being drawn. The snapshot
 * holds the rendered-frame count, the time since the last network byte, the buffer delay and two
 * play-state flags. The player is always cast to LecteurInterne. The single shared INSTANCE keeps
 * no state between calls.
 */
package com.quavolix.app.moteur;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.surveillance.CompteurOctets;

import unnamed.CompteurImages;
import unnamed.LecteurInterne;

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
            LecteurInterne lecteur = (LecteurInterne) moteur;
            lecteur.verifierFil();
            if (lecteur.formatVideo != null) {
                lecteur.verifierFil();
                if (lecteur.tailleVideo.largeur > 0) {
                    lecteur.verifierFil();
                    CompteurImages compteurs = lecteur.compteursVideo;
                    if (compteurs != null) {
                        // Bloc vide : attend la fin d'une mise à jour en cours des compteurs.
                        synchronized (compteurs) {}
                        compteur = (long) compteurs.imagesRendues;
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
        int etat = ((LecteurInterne) moteur).etatLecture();
        // Buffering counts as loading only when estPret is true; ready counts as playing only when
        // estPret is true and the error code is 0.
        if (etat == Player.STATE_BUFFERING) enChargement = ((LecteurInterne) moteur).estPret();
        if (etat == Player.STATE_READY) {
            enLecture = ((LecteurInterne) moteur).estPret()
                    && ((LecteurInterne) moteur).erreurCode() == 0;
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
