/*
 * The live TV engine. play takes the channel's candidate addresses and opens the first; a failed
 * address hands over to the next (reported as a Reprise), and when none is left the channel is
 * given up (Abandon, its motif and text from PlaybackFailure: an access refusal, an unreadable address
 * or stream, else a lost connection). Once a second controle checks the channel: RegleSansImage decides whether a
 * picture that stopped coming back needs a reopen, a pause before one, or giving up. The player
 * events come through ecouteurLecteur and the decoder counters through analyse.
 */
package com.quavolix.app.moteur2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.ui.PlayerView;
import com.quavolix.app.decodeur.GardienDecodeur;
import com.quavolix.app.equalizer.EqualizerAudioProcessor;
import com.quavolix.app.equalizer.EqualizerSettings;
import com.quavolix.app.lofareplay.TaillesImage;
import com.quavolix.app.moteur.EtatFlux;
import com.quavolix.app.moteur.MoteurLecture;
import com.quavolix.app.moteur.MotifAbandon;
import com.quavolix.app.playback.PlaybackFailure;
import com.quavolix.app.settings.SettingsStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Only two of the player's states are reported to the listener (ready and ended), so this engine
 * sits between ExoPlayer and MoteurLecture.Rapports. Most of its fields are package-visible
 * because the listener, the analytics listener, the cadence and the controller are built with this
 * instance.
 */
public final class MoteurDirect2 implements MoteurLecture {

    /** La chaîne suivie : ses adresses, celle qui est lue et ses compteurs. */
    public static final class Chaine {
        /**
         * The channel's candidate addresses, in the order tried, and the index of the one being
         * read. The index starts at 0 and only grows while the channel lasts.
         */
        final List<String> flux;
        int rang;
        private int recalages;
        /**
         * Read by lignesFlux for the diagnostic; the setters are the only way to change these
         * counters.
         */
        private int imagesPerdues;

        Chaine(List<String> flux) {
            this.flux = flux;
        }

        public int getRecalages() { return recalages; }

        public void setRecalages(int recalages) { this.recalages = recalages; }

        public int getImagesPerdues() { return imagesPerdues; }

        public void setImagesPerdues(int imagesPerdues) { this.imagesPerdues = imagesPerdues; }
    }

    private final Context context;
    final MoteurLecture.Rapports ecouteur;
    private final boolean connectionPoolActif;
    /**
     * Tied to the main looper, so the posted controller runs on the main thread. Every place that
     * starts, stops or frees the channel first removes pending callbacks from it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final RegleSansImage sansImage = new RegleSansImage();
    final TaillesImage tailles = new TaillesImage();
    final CadenceMoteur2 cadence;
    private final GardienDecodeur gardienDecodeur;
    private final EqualizerAudioProcessor egaliseur = new EqualizerAudioProcessor();
    private final ExoPlayer player;
    private final ControleMoteur2 controle = new ControleMoteur2(this);
    private final SimpleDateFormat horaire = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    /**
     * Each method that reads it copies it into a local first. That way one call works on a single
     * Chaine even if play, stop, abandonner or release replace it meanwhile.
     */
    volatile Chaine chaine;
    volatile boolean libere;
    /**
     * Cleared by every ouvrir and set again at the first ready state. Its value tells surErreur,
     * and the Ouverture report, whether playback had already begun.
     */
    private boolean enLecture;
    /** La vue où l'image est montrée, que la cadence interroge sur l'écran. */
    private PlayerView vue;

    public MoteurDirect2(Context context, MoteurLecture.Rapports rapports, boolean connectionPoolActif) {
        this(context, rapports, connectionPoolActif, true);
    }

    /** Sans cadence (le téléphone), l'écran garde sa fréquence : cadence reste nulle. */
    public MoteurDirect2(Context context, MoteurLecture.Rapports rapports, boolean connectionPoolActif, boolean avecCadence) {
        this.context = context.getApplicationContext();
        this.ecouteur = rapports;
        this.connectionPoolActif = connectionPoolActif;
        this.gardienDecodeur = new GardienDecodeur(this.context, "direct");
        // The sink is rebuilt so that the equalizer is its only audio processor. Every decoded
        // sound therefore passes through the same instance that appliquerEgaliseur updates.
        DefaultRenderersFactory rendus = new DefaultRenderersFactory(this.context) {
            @Override
            protected AudioSink buildAudioSink(Context ctx, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                return new DefaultAudioSink.Builder(ctx)
                        .setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(new AudioProcessor[] {egaliseur})
                        .build();
            }
        };
        this.player = new ExoPlayer.Builder(this.context, rendus).build();
        // The supplier reads the field each time, so a view given later by attacher or changerVue
        // is seen. Every use of cadence checks it for null.
        this.cadence = avecCadence ? new CadenceMoteur2(this.context, player, () -> this.vue) : null;
        player.addListener(new EcouteurLecteurMoteur2(this));
        player.addAnalyticsListener(new AnalyseMoteur2(this));
        // The equalizer starts from the stored settings, before any explicit appliquerEgaliseur.
        egaliseur.update(new EqualizerSettings(this.context).state());
    }

    @Override
    public ExoPlayer getPlayer() { return player; }

    @Override
    public String getNom() { return "direct2"; }

    @Override
    public SettingsStore.TvRequestProfile getProfilUtilise() {
        return new SettingsStore(context).tvRequestProfile();
    }

    @Override
    public GardienDecodeur getGardienDecodeur() { return gardienDecodeur; }

    /** Les adresses de la chaîne lue, celle qui est lue marquée. */
    @Override
    public List<String> lignesFlux(String flux) {
        List<String> lignes = new ArrayList<>();
        Chaine c = chaine;
        if (c == null) return lignes;
        // The index is shown from 1: with rang 1 and three addresses the line reads "Adresse 2/3".
        lignes.add("Adresse " + (c.rang + 1) + "/" + c.flux.size() + " · connexions partagées : " + (connectionPoolActif ? "oui" : "non"));
        lignes.add("Images perdues : " + c.imagesPerdues + " · recalages du son : " + c.recalages);
        String taille = tailles.texte();
        if (taille != null) lignes.add(taille);
        lignes.add(sansImage.bilan());
        return lignes;
    }

    @Override
    public void play(List<String> flux, boolean commencer) {
        // An empty list or a released engine leaves the current state untouched.
        if (libere || flux.isEmpty()) return;
        // The controller is removed before the new channel is set and posted again below, so only
        // one check is pending at a time.
        handler.removeCallbacks(controle);
        // A fresh Chaine starts at address 0 with both counters at zero.
        Chaine c = new Chaine(flux);
        chaine = c;
        sansImage.nouvelleChaine();
        tailles.vider();
        if (cadence != null) cadence.nouvelleChaine(flux.get(0), 0L);
        ouvrir(c, commencer);
        // The first check comes one second after the first address is opened.
        handler.postDelayed(controle, 1000L);
    }

    private void ouvrir(Chaine c, boolean apresLecture) {
        enLecture = false;
        ecouteur.signalerEtat(new EtatFlux.Ouverture(apresLecture));
        player.setMediaItem(MediaItem.fromUri(c.flux.get(c.rang)));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** L'état du lecteur : 3 prêt, 4 fin. */
    void surEtat(int etat) {
        // 3 and 4 are Player.STATE_READY and STATE_ENDED. The enLecture guard makes lectureReprise
        // and EnLecture happen once per opening, not on each return to ready after buffering.
        if (etat == 3 && !enLecture) {
            enLecture = true;
            sansImage.lectureReprise(SystemClock.elapsedRealtime());
            ecouteur.signalerEtat(EtatFlux.EnLecture.INSTANCE);
        } else if (etat == 4) {
            enLecture = false;
            ecouteur.signalerEtat(EtatFlux.Termine.INSTANCE);
        }
    }

    /** Une adresse en échec passe la main à la suivante ; sans suivante, la chaîne est abandonnée. */
    void surErreur(PlaybackException erreur) {
        Chaine c = chaine;
        if (c == null || libere) return;
        String cause = erreur.getErrorCodeName();
        // With three addresses and rang 2 there is no next one, and the code below abandons the
        // channel.
        if (c.rang + 1 < c.flux.size()) {
            c.rang++;
            // The reported rank is 1-based, matching lignesFlux.
            ecouteur.signalerEtat(new EtatFlux.Reprise(c.rang + 1, c.flux.size(), cause, null));
            // enLecture is read before ouvrir clears it, so the new opening says whether the
            // failed one had been playing.
            ouvrir(c, enLecture);
            return;
        }
        // Le texte de l'application pour l'erreur : un refus d'accès, une adresse ou un flux illisible
        // (statut HTTP, format, décodage), sinon une connexion perdue.
        String texte = PlaybackFailure.INSTANCE.message(erreur);
        Integer statut = PlaybackFailure.INSTANCE.httpStatus(erreur);
        if (PlaybackFailure.INSTANCE.isAccessRejection(erreur)) {
            abandonner(c, new MotifAbandon.Refus(statut, null, enLecture, texte));
        } else if (statut != null || (erreur.errorCode >= 3001 && erreur.errorCode <= 4006)) {
            abandonner(c, new MotifAbandon.ChaineIllisible(statut, null, texte));
        } else {
            abandonner(c, new MotifAbandon.ConnexionPerdue(cause, c.rang + 1, texte));
        }
    }

    /**
     * The channel is cleared only if it is still the one abandoned, so a newer one started by play
     * is kept.
     */
    private void abandonner(Chaine c, MotifAbandon motif) {
        handler.removeCallbacks(controle);
        player.stop();
        if (chaine == c) chaine = null;
        ecouteur.signalerEtat(new EtatFlux.Abandon(motif));
    }

    /** Chaque seconde : l'image revient-elle ? */
    void controler(Chaine c) {
        // The cadence is given the current position on every check.
        if (cadence != null) cadence.controler(player.getCurrentPosition(), true);
        long maintenant = SystemClock.elapsedRealtime();
        // Sans relevé des images et des octets reçus, seules les relances déjà engagées avancent.
        RegleSansImage.Action action = sansImage.controler(maintenant, horaire.format(new Date()),
                player.isPlaying(), player.getVideoFormat() != null, 0L, 0L, 0L,
                Math.max(0L, player.getBufferedPosition() - player.getCurrentPosition()));
        switch (action) {
            case RELANCER:
                // The same address is reopened; rang is unchanged.
                ouvrir(c, true);
                break;
            case FERMER:
                // The player stops, but the channel and the scheduled controller are kept.
                player.stop();
                break;
            case ABANDONNER:
                // The listener is asked for another version before the Abandon report.
                ecouteur.autreVersionVoulue(true);
                abandonner(c, new MotifAbandon.ConnexionPerdue("sans image", c.rang + 1, "sans image"));
                break;
            default:
                break;
        }
    }

    @Override
    public void attacher(PlayerView vue) {
        // The view is kept as well for the cadence's supplier.
        this.vue = vue;
        vue.setPlayer(player);
    }

    @Override
    public void changerVue(PlayerView vue) {
        // A null view keeps the previous one attached.
        if (vue != null) {
            this.vue = vue;
            vue.setPlayer(player);
        }
    }

    @Override
    public void stop() {
        // The channel is dropped without any Abandon or Termine report.
        handler.removeCallbacks(controle);
        chaine = null;
        player.stop();
    }

    @Override
    public void release() {
        // Set first so that play, surErreur and reseauRevenu return early from now on.
        // removeCallbacksAndMessages(null) clears everything posted on the handler, not only the
        // controller.
        libere = true;
        handler.removeCallbacksAndMessages(null);
        if (cadence != null) cadence.fermer();
        chaine = null;
        player.release();
    }

    @Override
    public void basculerPause() {
        if (player.isPlaying()) player.pause(); else player.play();
    }

    /** Le réseau revient : la chaîne suivie repart de son adresse en cours. */
    @Override
    public void reseauRevenu() {
        Chaine c = chaine;
        // Only a channel that is not already playing is reopened, at its current address.
        if (c != null && !libere && !enLecture) ouvrir(c, true);
    }

    @Override
    public MoteurLecture.ResumeMedia resumeMedia() {
        Format image = player.getVideoFormat();
        Format son = player.getAudioFormat();
        // Without video and audio formats there is nothing to summarize, and the caller gets null.
        if (image == null && son == null) return null;
        return new MoteurLecture.ResumeMedia(
                image != null ? Math.max(image.width, 0) : 0,
                image != null ? Math.max(image.height, 0) : 0,
                image != null ? Math.max(image.frameRate, 0f) : 0f,
                image != null ? image.sampleMimeType : null,
                son != null ? son.sampleMimeType : null,
                son != null ? son.language : null,
                son != null ? Math.max(son.channelCount, 0) : 0);
    }

    @Override
    public String moteurEgaliseur() {
        String texte = egaliseur.engineText();
        // An absent engine text becomes an empty string rather than null.
        return texte != null ? texte : "";
    }

    @Override
    public boolean appliquerEgaliseur(EqualizerSettings.State etat) {
        egaliseur.update(etat);
        // Always reports success once the processor is updated.
        return true;
    }

    @Override
    public String problemeEgaliseur() {
        return egaliseur.problemText(null);
    }

    private List<MoteurLecture.PisteProposee> pistes(int type, String libelle) {
        List<MoteurLecture.PisteProposee> liste = new ArrayList<>();
        // The rank counts only supported tracks of the requested type across all groups. Two
        // unlabelled audio tracks with no language become "Piste 1" and "Piste 2".
        int rang = 1;
        for (Tracks.Group groupe : player.getCurrentTracks().getGroups()) {
            if (groupe.type != type) continue;
            for (int i = 0; i < groupe.length; i++) {
                if (!groupe.isTrackSupported(i)) continue;
                Format f = groupe.getTrackFormat(i);
                // The format's label comes first, then its language, then the numbered generic
                // name.
                String nom = f.label != null ? f.label : f.language != null ? f.language : libelle + " " + rang;
                liste.add(new MoteurLecture.PisteProposee(groupe.mediaTrackGroup, i, nom, groupe.trackSelected[i]));
                rang++;
            }
        }
        return liste;
    }

    @Override
    public List<MoteurLecture.PisteProposee> pistesAudio() {
        return pistes(C.TRACK_TYPE_AUDIO, "Piste");
    }

    @Override
    public List<MoteurLecture.PisteProposee> pistesSousTitres() {
        return pistes(C.TRACK_TYPE_TEXT, "Sous-titres");
    }

    @Override
    public void choisirPisteAudio(MoteurLecture.PisteProposee piste) {
        // The choice is passed as the preferred language of the chosen track's format; the player
        // then selects the track that matches it.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguage(piste.getGroup().formats[piste.getTrackIndex()].language).build());
    }

    @Override
    public void choisirPisteSousTitres(MoteurLecture.PisteProposee piste) {
        // Text tracks are re-enabled in the same build, undoing couperSousTitres before the
        // language is set.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setPreferredTextLanguage(piste.getGroup().formats[piste.getTrackIndex()].language).build());
    }

    @Override
    public void couperSousTitres() {
        // Disabling the text type removes subtitles until choisirPisteSousTitres enables it again.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    }
}
