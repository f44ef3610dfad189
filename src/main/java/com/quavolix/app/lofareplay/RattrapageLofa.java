/*
 * Catches up to a target position in the stream by playing muted at 1.5× until the target is
 * reached or the RattrapageSaut rule gives up. viser sets the target. premiereImage starts the
 * catch-up at the first frame if the gap is large enough. A tic on the main looper then checks
 * every 250 ms, and arreter restores speed and volume. The fields are not synchronized; the tic
 * runs on the main looper.
 */
package com.quavolix.app.lofareplay;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.messages.Erreurs;

import kotlin.jvm.functions.Function1;
import unnamed.ErreurImpossible;
import unnamed.Failure;
import unnamed.Result;

public final class RattrapageLofa {

    private final ExoPlayer player;

    /**
     * Receives each status line the catch-up produces.
     */
    private final Function1 ligne;

    private final RattrapageSaut regle = new RattrapageSaut();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tic;

    /**
     * A value of -1 means there is no target.
     */
    private long cibleDansLeFluxMs = -1;

    /**
     * Holds the volume from before muting so arreter can restore it.
     */
    private float volumeAvant = 1.0f;

    private boolean actif;

    public RattrapageLofa(ExoPlayer player, Function1 ligne) {
        this.player = player;
        this.ligne = ligne;
        // Contrôle du rattrapage toutes les 250 ms tant qu'il est actif
        this.tic = new Runnable() {
            @Override
            public void run() {
                Object obj;
                if (RattrapageLofa.this.actif) {
                    long l = ((ExoPlayerImpl) RattrapageLofa.this.player).getCurrentPosition();
                    if (l < 0) {
                        l = 0;
                    }
                    // The residual buffer ahead of the position, clamped to zero, is what the rule
                    // compares to its 3 s minimum.
                    long brut = ((ExoPlayerImpl) RattrapageLofa.this.player).getBufferedPosition() - l;
                    long residu2 = brut < 0L ? 0L : brut;
                    try {
                        ExoPlayerImpl exoPlayer = (ExoPlayerImpl) RattrapageLofa.this.player;
                        exoPlayer.refreshCounters();
                        DecoderCounters counters = exoPlayer.videoDecoderCounters;
                        if (counters != null) {
                            // synchronisation avec le thread de lecture avant de lire les compteurs
                            synchronized (counters) {
                            }
                            // The lost-frame count is the sum of dropped and skipped output
                            // buffers. It is cumulative, and the rule compares its growth over
                            // time.
                            obj = counters.droppedBufferCount + counters.skippedOutputBufferCount;
                        } else {
                            obj = null;
                        }
                    } catch (Throwable th) {
                        // A failure while reading the counters is logged and counted as zero lost
                        // frames, so the check still goes on.
                        obj = new Failure(th);
                    }
                    Object obj2 = obj;
                    Throwable th2 = Result.exceptionOrNull(obj2);
                    if (th2 != null) {
                        Erreurs.INSTANCE.noter("lofareplay", "compter les images perdues", th2);
                    }
                    Object fuite = !(obj2 instanceof Failure) ? obj2 : null;
                    Integer num = (Integer) fuite;
                    int i = num != null ? num.intValue() : 0;
                    RattrapageSaut.Decision decision = RattrapageLofa.this.regle.evaluer(SystemClock.elapsedRealtime(), l, RattrapageLofa.this.cibleDansLeFluxMs, residu2, i);
                    switch (decision) {
                        case CONTINUER:
                            // Only CONTINUER schedules the tic again; every other decision ends it
                            // through arreter.
                            RattrapageLofa.this.handler.postDelayed(this, 250L);
                            return;
                        case ATTEINT:
                            RattrapageLofa.this.arreter("cible atteinte");
                            return;
                        case ABANDON_RESERVE:
                            RattrapageLofa.this.arreter("abandonné : réserve du lecteur sous 3 s");
                            return;
                        case ABANDON_IMAGES:
                            RattrapageLofa.this.arreter("abandonné : trop d'images perdues");
                            return;
                        default:
                            ErreurImpossible.throwNoBranch();
                            return;
                    }
                }
            }
        };
    }

    public final void viser(long cibleMs) {
        // arreter(null) quietly cancels a catch-up in progress before the new target replaces the
        // old one.
        arreter(null);
        this.cibleDansLeFluxMs = cibleMs;
    }

    // À la première image, lit en accéléré et sans son si la cible est loin devant
    public final void premiereImage() {
        long cible = this.cibleDansLeFluxMs;
        // Nothing happens without a target or while a catch-up is already running.
        if (cible < 0 || this.actif) {
            return;
        }
        long position = ((ExoPlayerImpl) this.player).getCurrentPosition();
        long ecart = cible - (position >= 0 ? position : 0L);
        // The gap must be strictly above 20000 ms. Example: target 90000 and position 60000 give a
        // 30000 ms gap, which starts a catch-up and logs "30 s à rattraper". A gap of exactly
        // 20000 does not start one.
        if (RattrapageSaut.Companion.necessaire(ecart)) {
            this.actif = true;
            ExoPlayerImpl exoPlayer = (ExoPlayerImpl) this.player;
            exoPlayer.refreshCounters();
            this.volumeAvant = exoPlayer.volume;
            ((ExoPlayerImpl) this.player).setVolume(0.0f);
            ((ExoPlayerImpl) this.player).setPlaybackParameters(new PlaybackParameters(1.5f));
            this.regle.demarrer();
            this.ligne.invoke("RATTRAPAGE : " + (ecart / 1000) + " s à rattraper, son coupé");
            // The pending tic is removed before posting so that only one is ever queued.
            this.handler.removeCallbacks(this.tic);
            this.handler.postDelayed(this.tic, 250L);
        }
    }

    // Rend vitesse normale et volume d'origine
    public final void arreter(String raison) {
        // Callbacks are removed even when no catch-up is active, so a stray tic cannot run later.
        this.handler.removeCallbacks(this.tic);
        if (!this.actif) {
            return;
        }
        this.actif = false;
        // Clearing the target means premiereImage cannot restart a catch-up until viser is called
        // again.
        this.cibleDansLeFluxMs = -1L;
        ((ExoPlayerImpl) this.player).setPlaybackParameters(new PlaybackParameters(1.0f));
        ((ExoPlayerImpl) this.player).setVolume(this.volumeAvant);
        if (raison != null) {
            this.ligne.invoke("RATTRAPAGE : ".concat(raison));
        }
    }

    public final boolean getEnCours() {
        return this.actif;
    }
}
