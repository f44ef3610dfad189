/*
 * Adapts the player engine's ExoPlayer-based player to LecteurHote, the calls the picture-sound
 * sync logic makes. It reports clock, position, playback state, formats and frame rates. It also
 * sets speed, schedules runnables on the main looper, restarts playback and writes journal lines
 * and errors. Most reads cast getPlayer() to ExoPlayerImpl. Reads of the selected video or audio
 * format call verifyApplicationThread first, so they must run on the player's application thread.
 * contenuExigeTunnel keeps its last answer in two fields that persist between calls, so it scans
 * decoders only once per Format instance.
 */
package com.quavolix.app.synchroimageson;

import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import java.util.ListIterator;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.equalizer.EqualizerRenderersFactory;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.vod.player.CadenceAffichage;
import com.quavolix.app.vod.player.CollecteCadence;
import com.quavolix.app.vod.player.InfosSynchro;
import com.quavolix.app.vod.player.PlaybackJournal;
import com.quavolix.app.vod.player.RegleTunnel;
import com.quavolix.app.vod.player.SurveillanceTunnel;
import com.quavolix.app.vod.player.TextesSynchro;
import com.quavolix.app.vod.player.VodPlayerEngine;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import unnamed.Failure;
import unnamed.FormatChangeDispatcher;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import unnamed.ImageLoadCallback2;
import unnamed.LazyValeur;
import unnamed.Result;

public final class HoteFilmsSeries implements LecteurHote {
    private final VodPlayerEngine e;
    /**
     * Only the application context is kept, so an activity context passed in is not held; it is
     * used for codec support checks and for building the stored setting.
     */
    private final Context app;
    /**
     * Bound to the main looper, so everything given to planifier runs on the main thread.
     */
    private final Handler main;
    private final LazyValeur reglageDelegate;
    /**
     * Cache for contenuExigeTunnel, compared by reference: an equal but newly built Format causes
     * a new decoder scan.
     */
    private Format formatExamine;
    /**
     * Answer cached for formatExamine; null when the last scan failed.
     */
    private Boolean exige;

    public HoteFilmsSeries(VodPlayerEngine e, Context context) {
        this.e = e;
        this.app = context.getApplicationContext();
        this.main = new Handler(Looper.getMainLooper());
        // reglage() reads this delegate's valeur() and casts it to ReglageSynchroImageSon.
        this.reglageDelegate = new LazyValeur(new ImageLoadCallback2(this, (byte) 20));
    }

    /**
     * Builds a new preference-backed ReglageSynchroImageSon from the series' application context
     * on each call.
     */
    public static ReglageSynchroImageSon reglageOf(HoteFilmsSeries series) {
        return creerReglage(series);
    }

    public static void brancherImagesCallback(VideoFrameMetadataListener images, Function2 rappel, long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
        brancherImagesCore(images, rappel, presentationTimeUs, releaseTimeNs, format, mediaFormat);
    }

    /**
     * The optional VideoFrameMetadataListener sees the frame before the callback does; images may be null, but
     * rappel is always invoked with the two times.
     */
    private static void brancherImagesCore(VideoFrameMetadataListener images, Function2 rappel, long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
        if (images != null) {
            images.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat);
        }
        rappel.invoke(presentationTimeUs, releaseTimeNs);
    }

    private static ReglageSynchroImageSon creerReglage(HoteFilmsSeries series) {
        ReglageSynchroImageSon.Companion companion = ReglageSynchroImageSon.Companion;
        Context context = series.app;
        return companion.pour(context);
    }

    /**
     * The cast fails if the delegate yields anything other than a ReglageSynchroImageSon.
     */
    private final ReglageSynchroImageSon getReglage() {
        return (ReglageSynchroImageSon) this.reglageDelegate.getValue();
    }

    @Override
    public void vitesse(double v) {
        ExoPlayer player = this.e.getPlayer();
        PlaybackParameters vitesse = new PlaybackParameters((float) v);
        ((ExoPlayerImpl) player).setPlaybackParameters(vitesse);
    }

    @Override
    public long[] horloge() {
        if (!enLecture()) {
            return null;
        }
        ExoPlayerImpl player = (ExoPlayerImpl) this.e.getPlayer();
        return new long[]{System.nanoTime(), player.getCurrentPosition() * 1000L};
    }

    @Override
    public Boolean sonEnvoyeTelQuel() {
        ExoPlayerImpl player = (ExoPlayerImpl) this.e.getPlayer();
        player.verifyApplicationThread();
        Format formatSon = player.audioFormat;
        if (formatSon == null) {
            return null;
        }
        // 3 : lecteur prêt
        if (((ExoPlayerImpl) this.e.getPlayer()).getPlaybackState() != 3) {
            return null;
        }
        boolean passthroughFormat = EqualizerRenderersFactory.Companion.isPassthroughFormat(formatSon.sampleMimeType);
        return InfosSynchro.INSTANCE.son(false, this.e.getDiagnostic$app().getDecodeurAudio(), passthroughFormat) == InfosSynchro.Son.AMPLI;
    }

    @Override
    public boolean filmFerme() {
        return this.e.getTitreCourant$app() == null;
    }

    @Override
    public boolean enTunnel() {
        return this.e.enTunnel();
    }

    @Override
    public long maintenantMs() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long positionMs() {
        return ((ExoPlayerImpl) this.e.getPlayer()).getCurrentPosition();
    }

    @Override
    public boolean enLecture() {
        return ((ExoPlayerImpl) this.e.getPlayer()).getPlaybackState() == 3 && ((ExoPlayerImpl) this.e.getPlayer()).getPlayWhenReady();
    }

    @Override
    public List<Long> instantsEntreeDecodeur() {
        CadenceAffichage cb = this.e.getCadence$app();
        if (cb == null) {
            return null;
        }
        CollecteCadence collecteCadence = cb.getCollecte$app();
        if (collecteCadence == null) {
            return null;
        }
        if (!collecteCadence.getEnCours()) {
            collecteCadence.armer();
        }
        ArrayList y;
        // The copy is taken under the list's own lock, so the caller gets a snapshot while the
        // collector may keep appending. Each call returns every instant collected so far, so
        // successive snapshots overlap.
        synchronized (collecteCadence.getInstants$app()) {
            y = new ArrayList<>(collecteCadence.getInstants$app());
        }
        return y;
    }

    @Override
    public ReglageSynchroImageSon reglage() {
        return getReglage();
    }

    @Override
    public void bilan(String ligne) {
        PlaybackJournal playbackJournal = this.e.getJournal$app();
        if (playbackJournal != null) {
            playbackJournal.setSynchro(RegleTunnel.INSTANCE.motJournal(this.e.getModeSynchro$app()) + " · " + ligne);
        }
    }

    @Override
    public void incident(String ligne) {
        PlaybackJournal playbackJournal = this.e.getJournal$app();
        if (playbackJournal != null) {
            playbackJournal.incident(ligne);
        }
    }

    @Override
    public void noterErreur(String ou, Throwable erreur) {
        Erreurs.INSTANCE.noter("synchroimageson", ou, erreur);
    }

    // Vrai quand seuls des décodeurs en tunnel acceptent le format d'image.
    @Override
    public Boolean contenuExigeTunnel() {
        ExoPlayerImpl player = (ExoPlayerImpl) this.e.getPlayer();
        player.verifyApplicationThread();
        Format fmt = player.videoFormat;
        // When no video format is selected, the first unselected video track is used instead; null
        // means neither exists.
        if (fmt == null && (fmt = imageNonChoisie()) == null) {
            return null;
        }
        // Cache hit by identity; returns the earlier answer, including a null left by a failed
        // scan.
        if (fmt == this.formatExamine) {
            return this.exige;
        }
        // Recorded before the scan, so a format whose scan throws keeps returning null without
        // rescanning.
        this.formatExamine = fmt;
        Object resultat;
        try {
            MediaCodecSelector selecteur = MediaCodecSelector.DEFAULT;
            // Both lists use the same selector; they differ only in the last flag, which asks for
            // tunneled decoders.
            List<MediaCodecInfo> sansTunnel = MediaCodecVideoRenderer.getDecoderInfos(selecteur, fmt, false, false);
            List<MediaCodecInfo> avecTunnel = MediaCodecVideoRenderer.getDecoderInfos(selecteur, fmt, false, true);
            boolean sansTunnelPossible = false;
            // If any non-tunneled decoder supports the format, tunneling is not required.
            if (!sansTunnel.isEmpty()) {
                ListIterator it = sansTunnel.listIterator(0);
                while (it.hasNext()) {
                    if (((MediaCodecInfo) it.next()).supportsFormat(this.app, fmt)) {
                        sansTunnelPossible = true;
                        break;
                    }
                }
            }
            boolean z = false;
            // The tunneled list is checked only when no plain decoder fits. For example, no plain
            // match plus one supporting tunneled decoder gives true, while no match in either list
            // gives false.
            if (!sansTunnelPossible && !avecTunnel.isEmpty()) {
                ListIterator it = avecTunnel.listIterator(0);
                while (it.hasNext()) {
                    if (((MediaCodecInfo) it.next()).supportsFormat(this.app, fmt)) {
                        z = true;
                        break;
                    }
                }
            }
            resultat = z;
        } catch (Throwable t) {
            // Any Throwable from the lookup is wrapped in a Failure, logged below, and turned into
            // a null answer.
            resultat = new Failure(t);
        }
        Throwable r = Result.exceptionOrNull(resultat);
        if (r != null) {
            Erreurs.INSTANCE.noter("synchroimageson", "lister les décodeurs d'image", r);
        }
        Boolean bool = resultat instanceof Failure ? null : (Boolean) resultat;
        this.exige = bool;
        return bool;
    }

    @Override
    public void relancer(long positionMs, String ligne) {
        CadenceAffichage cb = this.e.getCadence$app();
        Integer modeAvant = cb != null ? cb.getModeAvant$app() : null;
        if (cb != null) {
            // modeAvant is cleared for the duration of the restart, so the finally block can tell
            // whether the restart set a new value.
            cb.setModeAvant$app((Integer) null);
        }
        try {
            Function0 retour = this.e.getSurRetourNormal$app();
            if (retour != null) {
                retour.invoke();
            } else {
                String url = this.e.getUrlCourante$app();
                if (url != null) {
                    this.e.play(url, positionMs);
                }
            }
        } finally {
            // The earlier value is put back only if the restart left the field null; a value set
            // during the restart is kept.
            if (cb != null && cb.getModeAvant$app() == null) {
                cb.setModeAvant$app(modeAvant);
            }
        }
        PlaybackJournal playbackJournal = this.e.getJournal$app();
        if (playbackJournal != null) {
            playbackJournal.noteNext(ligne);
        }
    }

    @Override
    public void planifier(long delaiMs, Runnable action) {
        this.main.postDelayed(action, delaiMs);
    }

    @Override
    public void annuler(Runnable action) {
        this.main.removeCallbacks(action);
    }

    @Override
    public Double cadenceAnnoncee() {
        ExoPlayerImpl player = (ExoPlayerImpl) this.e.getPlayer();
        player.verifyApplicationThread();
        Format format = player.videoFormat;
        if (format != null) {
            Float valueOf = format.frameRate;
            if (!(valueOf.floatValue() > 0.0f)) {
                valueOf = null;
            }
            if (valueOf != null) {
                return Double.valueOf(valueOf.floatValue());
            }
        }
        return null;
    }

    @Override
    public String raisonSansTunnel() {
        if (this.e.enTunnel()) {
            return null;
        }
        RegleTunnel.Raison raison = this.e.getModeSynchro$app().getRaison();
        if (raison == null) {
            return null;
        }
        if (raison == RegleTunnel.Raison.REGLAGE) {
            return null;
        }
        if (raison == RegleTunnel.Raison.RETOUR_NORMAL) {
            SurveillanceTunnel.Cause cause = this.e.getCauseRetour$app();
            if (cause != null) {
                return TextesSynchroImageSon.INSTANCE.causeRetour$app(cause);
            }
        }
        return TextesSynchro.INSTANCE.raison(raison);
    }

    // Format de la première piste d'image quand aucune n'est sélectionnée.
    private final Format imageNonChoisie() {
        // Tracks are examined only when the player is ready.
        if (((ExoPlayerImpl) this.e.getPlayer()).getPlaybackState() != 3) {
            return null;
        }
        // Keeps only video groups that have at least one track.
        List<Tracks.Group> groups = ((ExoPlayerImpl) this.e.getPlayer()).getCurrentTracks().groups;
        ArrayList groupesImage = new ArrayList<>();
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            Object element = groups.get(i);
            Tracks.Group group = (Tracks.Group) element;
            // 2 : piste vidéo
            if (group.mediaTrackGroup.type == 2 && group.length > 0) {
                groupesImage.add(element);
            }
        }
        if (groupesImage.isEmpty()) {
            return null;
        }
        // If any video group is selected, the method returns null instead of a guess.
        for (Object element : groupesImage) {
            if (((Tracks.Group) element).isSelected()) {
                return null;
            }
        }
        // Uses track 0 of the first video group found.
        return ((Tracks.Group) CollectionUtils.first(groupesImage)).getTrackFormat(0);
    }

    @Override
    public CadenceMoteur cadenceDuMoteur() {
        CadenceAffichage cadenceAffichage = this.e.getCadence$app();
        InfosSynchro.Cadence etat = cadenceAffichage != null ? cadenceAffichage.getEtat() : null;
        InfosSynchro.Cadence.Faite faite = etat instanceof InfosSynchro.Cadence.Faite ? (InfosSynchro.Cadence.Faite) etat : null;
        if (faite == null) {
            return null;
        }
        Float ips = faite.getIps();
        return new CadenceMoteur(ips != null ? Double.valueOf(ips.floatValue()) : null, faite.getMesuree(), faite.getEcranHz());
    }

    @Override
    public void brancherImages(Function2 biFunctionAction) {
        CadenceAffichage cb = this.e.getCadence$app();
        VideoFrameMetadataListener images = cb != null ? cb.getImages$app() : null;
        ExoPlayer player = this.e.getPlayer();
        ((ExoPlayerImpl) player).setVideoFrameMetadataListener(new FormatChangeDispatcher(images, biFunctionAction));
    }
}
