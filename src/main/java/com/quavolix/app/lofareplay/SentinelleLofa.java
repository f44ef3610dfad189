/*
 * Watches an ExoPlayer session once every PAS_MS on the main looper and turns what it sees into
 * fault reports, speed changes and reserve updates. demarrer attaches a player listener and a
 * frame listener, then schedules tour. Each tour records an image sample and runs verifier, which
 * updates the progress and image timestamps, adjusts playback speed to the buffered reserve, may
 * request a resync, and asks DecisionLofa.evaluer for a fault. A fault goes to signaler, which
 * calls surPanne at once, posts it for later, or reports that no attempt is left, in which case
 * verifier calls arreter and then surAbandon. nouvelleOuverture resets the per-opening state,
 * remettreAZero resets the retry counters, and arreter undoes demarrer.
 */
package com.quavolix.app.lofareplay;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.equalizer.EqualizerRenderersFactory;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.moteur.DiagnosticImage;
import com.quavolix.app.moteur.ReleveImages;

import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import kotlin.Unit;
import unnamed.ThemeColors;

public final class SentinelleLofa {
    private final ExoPlayer player;
    private final Function1 surPanne;
    private final Function1 surAbandon;
    private final Function0 surPremiereImage;
    private final Function0 rattrapageActif;
    private final Function2 surVitesse;
    private final Function0 positionEmission;
    private final Function0 positionDernierBlocage;
    private final Function0 disqueMs;
    private final Function0 ouvertureExtraMs;
    private final Function1 reconnexionCachee;
    private final Function1 surReserve;
    private final Function2 essayerRecalage;
    /**
     * All delayed work (tour and the delayed fault calls from signaler) is posted on the main
     * looper, so these never run at the same time as each other.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by demarrer and cleared by arreter; tour and reveiller check it before doing anything,
     * so work posted before a stop ends quietly.
     */
    private boolean actif;
    /**
     * Fault signals sent since the last reset; DecisionLofa.attenteReprise uses it to pick the
     * next wait or to refuse. It survives nouvelleOuverture and is cleared by remettreAZero or
     * after a long enough healthy streak in verifier.
     */
    private int tentatives;
    /**
     * Time of the last signal; 0 after a reset, so the first signal's elapsed time equals the
     * whole uptime clock and usually fires at once.
     */
    private long derniereReprise;
    private long ouvertDepuis;
    /**
     * Zero means nothing has been shown since the last opening. The first of isPlaying, a rendered
     * frame or ready-without-video sets it, and later events leave it alone.
     */
    private long premiereImage;
    /**
     * Start of the current healthy streak, or 0 while there is none.
     */
    private long saineDepuis;
    /**
     * Start of the current continuous stall while playback is wanted, or 0 otherwise.
     */
    private long chargementDepuis;
    /**
     * Set when a fault is signalled; while it is set verifier does nothing at all. Only
     * nouvelleOuverture clears it.
     */
    private boolean enAttente;
    private boolean imageSignalee;
    private long dernierProgres;
    /**
     * -1 makes the first tour after an opening count as progress, because any real position
     * differs from it.
     */
    private long dernierePosition = -1;
    /**
     * Highest buffered position seen since the opening. It starts at -1 and only grows.
     */
    private long dernierTampon = -1;

    private final Runnable tour;

    /**
     * Bits 1, 2 and 4 are never tested, so player, surPanne and surAbandon are always used exactly
     * as passed. ValeurNulle is the default for positionDernierBlocage, so that value is null
     * unless the caller provides one.
     */
    public SentinelleLofa(
            final ExoPlayer player,
            final Function1 surPanne,
            final Function1 surAbandon,
            final Function0 surPremiereImage,
            final Function0 rattrapageActif,
            final Function2 surVitesse,
            final Function0 positionEmission,
            final Function0 positionDernierBlocage,
            final Function0 disqueMs,
            final Function0 ouvertureExtraMs,
            final Function1 reconnexionCachee,
            final Function1 surReserve,
            final Function2 essayerRecalage,
            final int masque,
            final DefaultConstructorMarker marqueur) {
        // Each set bit of the mask replaces the matching argument with its default.
        this(player, surPanne, surAbandon,
                (masque & 8) != 0 ? () -> Unit.INSTANCE : surPremiereImage,
                (masque & 0x10) != 0 ? () -> false : rattrapageActif,
                (masque & 0x20) != 0 ? (vitesse, reserve) -> Unit.INSTANCE : surVitesse,
                (masque & 0x40) != 0 ? () -> -1L : positionEmission,
                (masque & 0x80) != 0 ? ValeurNulle.INSTANCE : positionDernierBlocage,
                (masque & 0x100) != 0 ? () -> 0L : disqueMs,
                (masque & 0x200) != 0 ? () -> 0L : ouvertureExtraMs,
                (masque & 0x400) != 0 ? maintenant -> false : reconnexionCachee,
                (masque & 0x800) != 0 ? reserve -> Unit.INSTANCE : surReserve,
                (masque & 0x1000) != 0 ? (duree, reserve) -> false : essayerRecalage);
    }

    public SentinelleLofa(
            final ExoPlayer player,
            final Function1 surPanne,
            final Function1 surAbandon,
            final Function0 surPremiereImage,
            final Function0 rattrapageActif,
            final Function2 surVitesse,
            final Function0 positionEmission,
            final Function0 positionDernierBlocage,
            final Function0 disqueMs,
            final Function0 ouvertureExtraMs,
            final Function1 reconnexionCachee,
            final Function1 surReserve,
            final Function2 essayerRecalage) {
        super();
        this.player = player;
        this.surPanne = surPanne;
        this.surAbandon = surAbandon;
        this.surPremiereImage = surPremiereImage;
        this.rattrapageActif = rattrapageActif;
        this.surVitesse = surVitesse;
        this.positionEmission = positionEmission;
        this.positionDernierBlocage = positionDernierBlocage;
        this.disqueMs = disqueMs;
        this.ouvertureExtraMs = ouvertureExtraMs;
        this.reconnexionCachee = reconnexionCachee;
        this.surReserve = surReserve;
        this.essayerRecalage = essayerRecalage;

        // Only four callbacks do any work: isPlaying and the first rendered frame set
        // premiereImage, a state change sets nouveauFluxVu, and a video size is recorded in
        // tailles. All the others are empty.
        ecoute = new Player.Listener() {
            public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {}

            @Override
            public void onAvailableCommandsChanged(Player.Commands commandes) {}

            @Override
            public void onCues(CueGroup cues) {}

            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

            public void onDeviceVolumeChanged(int volume, boolean muet) {}

            @Override
            public void onEvents(Player source, Player.Events evenements) {}

            @Override
            public void onIsLoadingChanged(boolean isLoading) {}

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Whichever of isPlaying or onRenderedFirstFrame arrives first sets the time. The
                // zero test keeps the earliest value until nouvelleOuverture clears it.
                if (isPlaying && premiereImage == 0L) {
                    premiereImage = SystemClock.elapsedRealtime();
                }
            }

            @Override
            @Deprecated
            public void onLoadingChanged(boolean isLoading) {}

            public void onMaxSeekToPreviousPositionChanged(long maxMs) {}

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int raison) {}

            @Override
            public void onMediaMetadataChanged(MediaMetadata metadata) {}

            @Override
            public void onMetadata(Metadata metadata) {}

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int raison) {}

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parametres) {}

            @Override
            public void onPlaybackStateChanged(final int playbackState) {
                // States 2 and 3 mark the stream as seen. The flag goes to finDeFluxConstatee
                // together with the end-state test and is exposed through fluxVu; only
                // nouvelleOuverture clears it.
                if (playbackState == 2 || playbackState == 3) {
                    nouveauFluxVu = true;
                }
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int raison) {}

            @Override
            public void onPlayerError(PlaybackException erreur) {}

            @Override
            public void onPlayerErrorChanged(PlaybackException erreur) {}

            @Override
            @Deprecated
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

            public void onPlaylistMetadataChanged(MediaMetadata metadata) {}

            @Override
            @Deprecated
            public void onPositionDiscontinuity(int raison) {}

            @Override
            public void onRenderedFirstFrame() {
                if (premiereImage == 0L) {
                    premiereImage = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {}

            public void onSeekBackIncrementChanged(long incrementMs) {}

            public void onSeekForwardIncrementChanged(long incrementMs) {}

            @Override
            public void onShuffleModeEnabledChanged(boolean active) {}

            @Override
            public void onSkipSilenceEnabledChanged(boolean active) {}

            @Override
            public void onSurfaceSizeChanged(int largeur, int hauteur) {}

            @Override
            public void onTimelineChanged(Timeline timeline, int raison) {}

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters parametres) {}

            @Override
            public void onTracksChanged(Tracks pistes) {}

            @Override
            public void onVideoSizeChanged(final VideoSize videoSize) {
                // Throws on a null size instead of reaching the field reads.
                videoSize.getClass();
                // Sizes with zero width are skipped, so tailles keeps only real dimensions.
                if (videoSize.width > 0) {
                    tailles.noter(videoSize.width, videoSize.height);
                }
            }

            @Override
            public void onVolumeChanged(float volume) {}

            @Override
            @Deprecated
            public void onCues(List cues) {}

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo ancienne, Player.PositionInfo nouvelle, int raison) {}
        };

        // The listener reads tailles only when a callback runs, and it is attached only in
        // demarrer, so building tailles after the listener is fine.
        tailles = new TaillesImage();
        // Counts frames about to be rendered.
        images = (presentationUs, sortieNs, format, mediaFormat) -> {
            synchronized (this) {
                derniereImage = SystemClock.elapsedRealtime();
                imagesVues++;
            }
        };
        diagnosticImage = new DiagnosticImage();

        // Reschedules itself after each check, so one pass runs about every PAS_MS until actif
        // goes false.
        tour = new Runnable() {
            @Override
            public void run() {
                if (!actif) {
                    return;
                }
                final long maintenantTour = SystemClock.elapsedRealtime();
                // The third argument is the reserve, meaning buffered position minus current
                // position. For example, 12 000 and 9 000 give 3 000 ms.
                final DiagnosticImage.Releve releveTour = ReleveImages.INSTANCE.releve(
                        player,
                        maintenantTour,
                        ((ExoPlayerImpl) player).getBufferedPosition() - ((ExoPlayerImpl) player).getCurrentPosition());
                final DiagnosticImage.Evenement evenement = diagnosticImage.noter(releveTour);
                // noter returns an event only when something is worth logging; in all other cases
                // nothing is written to the journal.
                if (evenement != null) {
                    JournalReplay.INSTANCE.ligne("IMAGE : " + DiagnosticImage.Companion.texte(evenement));
                }
                // Kept so that ligneImage can describe the latest sample between tours.
                releveImage = releveTour;
                verifier();
                // Only one run stays queued, and none once verifier has called arreter.
                handler.removeCallbacks(this);
                if (actif) {
                    handler.postDelayed(this, PAS_MS);
                }
            }
        };
    }

    /**
     * Declared after the constructor but assigned inside it, together with tailles, images and
     * diagnosticImage.
     */
    private final Player.Listener ecoute;
    private final TaillesImage tailles;
    private final VideoFrameMetadataListener images;
    private final DiagnosticImage diagnosticImage;

    private volatile boolean nouveauFluxVu;
    private volatile long derniereImage;
    private volatile int imagesVues;
    private DiagnosticImage.Releve releveImage;

    public static final class Companion {
        private Companion() {}
    }

    private static final Companion Companion = new Companion();

    /**
     * True as soon as any of the three paths has set premiereImage during the current opening.
     */
    public final boolean aAfficheUneImage() {
        return premiereImage != 0L;
    }

    /**
     * actif is cleared first so that any tour or delayed reveiller already queued becomes a no-op.
     * removeCallbacksAndMessages drops tour and any delayed fault call still queued.
     */
    public final void arreter() {
        actif = false;
        handler.removeCallbacksAndMessages(null);
        ((ExoPlayerImpl) player).removeListener(ecoute);
        // Detaching the frame listener must not stop the shutdown: a failure is logged under
        // "lofareplay" and not rethrown.
        try {
            final VideoFrameMetadataListener vision = images;
            ExoPlayerImpl lecteur = (ExoPlayerImpl) player;
            lecteur.verifyApplicationThread();
            // Only clear the frame listener if it is still ours.
            lecteur.clearVideoFrameMetadataListener(vision);
        } catch (final Throwable e) {
            Erreurs.INSTANCE.noter("lofareplay", "débrancher le relevé des images", e);
        }
    }

    /**
     * Calling it twice does nothing. The listeners are attached, the opening state is reset so
     * timers count from now, and the first check runs one PAS_MS later.
     */
    public final void demarrer() {
        if (actif) {
            return;
        }
        actif = true;
        ((ExoPlayerImpl) player).addListener(ecoute);
        // A failure to attach the frame listener is only logged, so the watch runs without frame
        // counts rather than not at all.
        try {
            final VideoFrameMetadataListener vision = images;
            ExoPlayerImpl lecteur = (ExoPlayerImpl) player;
            lecteur.setVideoFrameMetadataListener(vision);
        } catch (final Throwable e) {
            Erreurs.INSTANCE.noter("lofareplay", "brancher le relevé des images", e);
        }
        nouvelleOuverture();
        handler.postDelayed(tour, PAS_MS);
    }

    public final boolean fluxVu() {
        return nouveauFluxVu;
    }

    /**
     * Falls back to "?" when there is no video format or it has no mime type, giving "GEL : image
     * ? · " followed by tailles.texte().
     */
    public final String ligneFormat() {
        final String format;
        ExoPlayerImpl lecteur = (ExoPlayerImpl) player;
        lecteur.verifyApplicationThread();
        final Format fmt = lecteur.videoFormat;
        if (fmt != null && (format = fmt.sampleMimeType) != null) {
            return ThemeColors.concat("GEL : image ", format, " · ", tailles.texte());
        } else {
            return ThemeColors.concat("GEL : image ", "?", " · ", tailles.texte());
        }
    }

    /**
     * Returns an empty string before the first tour and when diagnosticImage.ligne gives null.
     */
    public final String ligneImage() {
        final String s;
        final DiagnosticImage.Releve effectif = releveImage;
        return effectif != null ? ((s = diagnosticImage.ligne(effectif)) != null ? s : "") : "";
    }

    /**
     * Resets everything tied to one opening but not tentatives or derniereReprise, so the retry
     * back-off carries across reopenings. Setting dernierProgres to now restarts the no-progress
     * timer, and clearing enAttente lets verifier run again.
     */
    public final void nouvelleOuverture() {
        final long maintenant = SystemClock.elapsedRealtime();
        ouvertDepuis = maintenant;
        premiereImage = 0L;
        imageSignalee = false;
        synchronized (this) {
            derniereImage = 0L;
            imagesVues = 0;
        }
        tailles.vider();
        nouveauFluxVu = false;
        dernierePosition = -1L;
        dernierTampon = -1L;
        dernierProgres = maintenant;
        saineDepuis = 0L;
        chargementDepuis = 0L;
        enAttente = false;
    }

    public final void remettreAZero() {
        tentatives = 0;
        derniereReprise = 0L;
    }

    /**
     * Returns true when the fault is handled (already pending, sent now, or posted for later) and
     * false only when attenteReprise returns null. Example: a wait of 3 000, a last signal at 10
     * 000 and now at 11 000 give recul 1 000, so reveiller is posted 2 000 ms later. tentatives
     * and derniereReprise are updated before that choice, so the next fault sees the higher count.
     */
    public final boolean signaler(final DecisionLofa.Panne panne) {
        panne.getClass();
        // DecisionLofa decides from enAttente whether a fault is already being handled; if so it
        // counts as handled and nothing new is sent.
        if (DecisionLofa.INSTANCE.panneDejaPriseEnCharge(enAttente)) {
            return true;
        }
        final Long attente = DecisionLofa.INSTANCE.attenteReprise(tentatives);

        if (attente != null) {
            final long dispo = attente;
            final long maintenant = SystemClock.elapsedRealtime();
            final long recul = maintenant - derniereReprise;
            tentatives++;
            derniereReprise = maintenant;
            enAttente = true;
            if (recul >= dispo) {
                surPanne.invoke(panne);
                return true;
            }
            long plusTard = dispo - recul;
            // The delayed call goes through reveiller, which drops it if arreter ran in the
            // meantime.
            handler.postDelayed(() -> reveiller(panne), plusTard);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skipped completely while a fault is pending, so there are no new faults, speed changes or
     * reserve reports until nouvelleOuverture.
     */
    private final void verifier() {
        if (this.enAttente) {
            return;
        }
        final long maintenant = SystemClock.elapsedRealtime();
        final int etat = ((ExoPlayerImpl) player).getPlaybackState();
        final long position = ((ExoPlayerImpl) player).getCurrentPosition();
        final long tampon = ((ExoPlayerImpl) player).getBufferedPosition();
        final boolean pret = ((ExoPlayerImpl) player).getPlayWhenReady() && (etat == 2 || etat == 3);
        // Progress means the position moved or the buffer grew more than 500 ms beyond the highest
        // value seen. For example, with dernierTampon 10 000, a buffer of 10 400 is not progress
        // but 10 600 is.
        final boolean progresNouveau = position != dernierePosition || tampon > dernierTampon + 500L;
        dernierProgres = DecisionLofa.INSTANCE.progresRetenu(dernierProgres, maintenant, pret, progresNouveau);
        dernierePosition = position;
        // Keeping the maximum means a buffer that shrinks and then regrows to its old level is not
        // counted as new progress.
        dernierTampon = Math.max(dernierTampon, tampon);

        if (etat == 3) {
            ExoPlayerImpl lecteur = (ExoPlayerImpl) player;
            lecteur.verifyApplicationThread();
            // Ready without a video format: treat as shown.
            if (lecteur.videoFormat == null && premiereImage == 0L) {
                premiereImage = maintenant;
            }
        }

        // surPremiereImage fires once per opening, on the first tour after premiereImage is set by
        // any path.
        if (premiereImage != 0L && !imageSignalee) {
            imageSignalee = true;
            surPremiereImage.invoke();
        }

        synchronized (this) {
            derniereImage = DecisionLofa.INSTANCE.imageRetenue(derniereImage, maintenant, pret, etat == 2);
        }

        // Can be negative; it is clamped to 0 before it is passed to surReserve. The speed
        // adjustment also clamps it, but surVitesse still receives the clamped value only.
        long retard = tampon - position;
        ajusterVitesse(pret && etat == 3, retard);
        surReserve.invoke(retard < 0L ? 0L : retard);

        long nouveauChargement = 0L;

        // Keeps the start time of a continuous stall while playback is wanted. Any tour that is
        // not in that state resets it to 0. For example, a stall first seen at 5 000 and still
        // present at 8 000 gives essayerRecalage a duration of 3 000.
        if (pret && etat == 2) {
            nouveauChargement = chargementDepuis != 0L ? chargementDepuis : maintenant;
        }

        chargementDepuis = nouveauChargement;

        // When essayerRecalage accepts, the opening is restarted and fault evaluation is skipped
        // for this tour.
        if (chargementDepuis != 0L && (Boolean) essayerRecalage.invoke(maintenant - chargementDepuis, retard)) {
            nouvelleOuverture();
            return;
        }

        final boolean bloque = etat == 2;
        final DecisionLofa.Panne panneConstatee;
        final long delaiOuverture = ouvertDepuis;
        final long delaiImage = premiereImage;
        final long delaiProgres = dernierProgres;
        final boolean finConstatee = DecisionLofa.INSTANCE.finDeFluxConstatee(etat == 4, nouveauFluxVu);
        final long derniereImageVue = derniereImage;
        final int imagesVuesIci = imagesVues;
        ExoPlayerImpl lecteur = (ExoPlayerImpl) player;
        lecteur.verifyApplicationThread();
        final boolean formatConnu = lecteur.videoFormat != null;
        // reconnexionCachee receives the current time, and its answer is passed to DecisionLofa as
        // delaiInitialEcoule.
        final boolean delaiInitialEcoule = (Boolean) reconnexionCachee.invoke(maintenant);
        final long supplement = ((Number) ouvertureExtraMs.invoke()).longValue();
        panneConstatee = DecisionLofa.INSTANCE.evaluer(
                new DecisionLofa.Etat(
                        maintenant,
                        pret,
                        bloque,
                        delaiOuverture,
                        delaiImage,
                        delaiProgres,
                        finConstatee,
                        derniereImageVue,
                        imagesVuesIci,
                        formatConnu,
                        delaiInitialEcoule,
                        supplement));

        // A fault ends the healthy streak. If signaler refuses, arreter runs before surAbandon, so
        // the callback sees a watch that is already stopped.
        if (panneConstatee != null) {
            saineDepuis = 0L;
            if (!signaler(panneConstatee)) {
                arreter();
                surAbandon.invoke(panneConstatee);
            }
        } else {
            // Healthy means playback is wanted, the state is 3 and an image has been shown. The
            // streak length, positionEmission and positionDernierBlocage (null by default) decide
            // through essaisOublies whether tentatives is forgiven, but derniereReprise stays as
            // it was.
            if (pret && etat == 3 && premiereImage != 0L) {
                long bonnesConditionsDepuis = saineDepuis;
                if (bonnesConditionsDepuis == 0L) {
                    saineDepuis = maintenant;
                    bonnesConditionsDepuis = maintenant;
                }
                final long missionActuelle = ((Number) positionEmission.invoke()).longValue();
                final Long blocage = (Long) positionDernierBlocage.invoke();
                if (DecisionLofa.INSTANCE.essaisOublies(maintenant - bonnesConditionsDepuis, missionActuelle, blocage)) {
                    tentatives = 0;
                    saineDepuis = 0L;
                }
                return;
            }
            // When playback is wanted but conditions are not yet healthy (for example state 2, or
            // no image yet), the streak is kept. Only when playback is not wanted is it cleared.
            if (pret) {
                return;
            }
            saineDepuis = 0L;
        }
    }

    /**
     * Drops a delayed fault if arreter ran before it was due.
     */
    private final void reveiller(final DecisionLofa.Panne panne) {
        if (actif) {
            surPanne.invoke(panne);
        }
    }

    /**
     * Does nothing while rattrapageActif returns true. Otherwise it computes a target speed from
     * the clamped reserve and disqueMs through RalentiLofa, smooths it, and applies it only if the
     * change is large enough.
     */
    private final void ajusterVitesse(final boolean active, final long retard) {
        final float vitesseActuelle = ((ExoPlayerImpl) player).getPlaybackParameters().speed;

        final float vitesseNouvelle;
        if ((Boolean) rattrapageActif.invoke()) {
            return;
        }

        ((ExoPlayerImpl) player).verifyApplicationThread();
        final Format fmt = ((ExoPlayerImpl) player).audioFormat;
        final String format = fmt != null ? fmt.sampleMimeType : null;
        // The audio mime type, which may be null, decides passthrough, and that decision is passed
        // to RalentiLofa.possible.
        final boolean passthrough = EqualizerRenderersFactory.Companion.isPassthroughFormat(format);
        final boolean applicable = RalentiLofa.INSTANCE.possible(active, false, passthrough);

        final long retardPositif = retard < 0L ? 0L : retard;
        final long reserve = RalentiLofa.INSTANCE.reserveRetenue(retardPositif, ((Number) disqueMs.invoke()).longValue());
        final float souhaitee = RalentiLofa.INSTANCE.vitesseSouhaitee(reserve, vitesseActuelle, applicable);
        final float lissee = RalentiLofa.INSTANCE.lisser(vitesseActuelle, souhaitee);
        vitesseNouvelle = lissee;

        // Differences below FICHE_FPS are ignored, so a steady state does not call
        // setPlaybackParams on every tour.
        if (Math.abs(vitesseNouvelle - vitesseActuelle) < FICHE_FPS) {
            return;
        }

        ((ExoPlayerImpl) player).setPlaybackParameters(new PlaybackParameters(vitesseNouvelle));

        // Report only when crossing normal speed or returning to it.
        final boolean baisse = vitesseActuelle >= 1f;
        // For example, going from 1.0 to 0.98 is reported, 0.98 to 0.97 is not, and 0.99 to 1.0 is
        // reported because the new speed is exactly 1.
        final boolean hausse = vitesseNouvelle >= 1f;
        if (baisse == hausse && vitesseNouvelle != 1f) {
            return;
        }

        surVitesse.invoke(vitesseNouvelle, retard < 0L ? 0L : retard);
    }

    @Deprecated
    public static final long PAS_MS = 1000L;
    /**
     * Smallest speed change that ajusterVitesse will apply.
     */
    private static final float FICHE_FPS = 0.0001f;
}
