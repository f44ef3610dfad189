/*
 * Plays a muted or unmuted preview of a channel inside a host layout. The first successful play
 * creates the playback engine, later plays reuse it, and stop only halts playback, so the engine
 * survives between previews. The engine's state reports are turned into short status texts sent to
 * onStatus. release ends the player for good: the engine is freed, and every later play returns
 * false.
 */
package com.quavolix.app.epg;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.moteur.CarnetEssais;
import com.quavolix.app.moteur.EssaiRate;
import com.quavolix.app.moteur.EtatFlux;
import com.quavolix.app.moteur.FabriqueMoteur;
import com.quavolix.app.moteur.MoteurLecture;
import com.quavolix.app.playback.ProviderNetworkGate;

import java.util.List;

import kotlin.jvm.functions.Function1;
import unnamed.ErreurImpossible;

public final class EpgPreviewPlayer {
    private final Activity activity;
    /**
     * Created on the first play that passes all checks, then reused until release sets it back to
     * null.
     */
    private MoteurLecture engine;
    private final PlayerView playerView;
    /**
     * Channel id of the current preview, or null when stopped or released.
     */
    private String playingChannelId;
    /**
     * Once set it is never cleared, which makes release a one-way step.
     */
    private boolean released;
    /**
     * Receives every status text, and an empty string when the status should be cleared; each call
     * site checks it for null.
     */
    private Function1 onStatus;

    /**
     * The player view is added at index 0, so it sits under the host's other children and fills
     * the host.
     */
    public EpgPreviewPlayer(Activity activity, FrameLayout host) {
        this.activity = activity;
        PlayerView previewPlayerView = new PlayerView(activity);
        previewPlayerView.setUseController(false);
        previewPlayerView.setResizeMode(0);
        previewPlayerView.setBackgroundColor(-16777216);
        previewPlayerView.setFocusable(false);
        previewPlayerView.setVisibility(View.GONE);
        this.playerView = previewPlayerView;
        host.addView(this.playerView, 0, new FrameLayout.LayoutParams(-1, -1));
    }

    public final String getPlayingChannelId() {
        return this.playingChannelId;
    }

    public final Function1 getOnStatus() {
        return this.onStatus;
    }

    public final void setOnStatus(Function1 onStatus) {
        this.onStatus = onStatus;
    }

    /**
     * Returns true only when streams were handed to the engine; each refusal explains itself
     * through onStatus, except after release, when it returns false silently.
     */
    public final boolean play(String channelId, List<String> urls) {
        MoteurLecture mtEng;
        if (this.released) {
            return false;
        }
        // Refused before any engine is created, so a channel without stream addresses never
        // allocates one.
        if (urls.isEmpty()) {
            Function1 status = getOnStatus();
            if (status != null) {
                status.invoke(Tr.INSTANCE.t("Adresse de flux indisponible"));
            }
            return false;
        } else if (!ProviderNetworkGate.INSTANCE.authorizeRequests()) {
            Function1 status2 = getOnStatus();
            if (status2 != null) {
                status2.invoke(Tr.INSTANCE.t("Fournisseur en pause, réessayez dans un instant"));
            }
            return false;
        } else {
            // Reuses the engine from an earlier play; only the first successful play pays for
            // creating one.
            MoteurLecture mtEng2 = this.engine;
            if (mtEng2 != null) {
                mtEng = mtEng2;
            } else {
                MoteurLecture it = FabriqueMoteur.INSTANCE.creerApercuGuide(this.activity, new MoteurLecture.Rapports() {
                    @Override
                    public void bilan(String synthese) {
                    }

                    @Override
                    public void premiereImage() {
                    }

                    @Override
                    public void imageEnMouvement() {
                    }

                    @Override
                    public void pistesChangees() {
                    }

                    @Override
                    public void cacheAugmente(int i) {
                    }

                    @Override
                    public void cacheReduit(int i) {
                    }

                    @Override
                    public void autreVersionVoulue(boolean z) {
                    }

                    // Failed attempts are recorded under the "Aperçu EPG" label; the other report
                    // hooks are ignored.
                    @Override
                    public void essaiRate(EssaiRate essai) {
                        CarnetEssais.INSTANCE.noter(EpgPreviewPlayer.this.activity, "Aperçu EPG", essai);
                    }

                    // Maps each engine state to a status text; the states that mean playback is
                    // running give an empty string, which clears the status.
                    @Override
                    public void signalerEtat(EtatFlux etat) {
                        String t;
                        Function1 status3 = EpgPreviewPlayer.this.getOnStatus();
                        if (status3 != null) {
                            if (etat instanceof EtatFlux.Ouverture) {
                                t = Tr.INSTANCE.t("Chargement…");
                            } else if (!etat.equals(EtatFlux.EnLecture.INSTANCE)) {
                                if (etat instanceof EtatFlux.Reprise) {
                                    t = "";
                                    // Reconnection progress is only shown from the third attempt on
                                    if (((EtatFlux.Reprise) etat).getEssai() >= 3) {
                                        t = Tr.INSTANCE.f("Reconnexion… (%1$d/%2$d)", Integer.valueOf(((EtatFlux.Reprise) etat).getEssai()), Integer.valueOf(((EtatFlux.Reprise) etat).getMaximum()));
                                    }
                                } else if (etat instanceof EtatFlux.Patience) {
                                    String aMontrer = ((EtatFlux.Patience) etat).aMontrer();
                                    // Uses the waiting text the state provides and falls back to
                                    // the generic loading text when it has none.
                                    t = aMontrer == null ? Tr.INSTANCE.t("Chargement…") : aMontrer;
                                } else if (etat.equals(EtatFlux.Termine.INSTANCE)) {
                                    t = Tr.INSTANCE.t("Flux terminé");
                                } else if (etat instanceof EtatFlux.Abandon) {
                                    t = ((EtatFlux.Abandon) etat).getMotif().getTexte();
                                } else {
                                    ErreurImpossible.throwNoBranch();
                                    return;
                                }
                            } else {
                                t = "";
                            }
                            status3.invoke(t);
                        }
                    }
                });
                this.engine = it;
                mtEng = it;
            }
            // The channel id is set before the streams start, so getPlayingChannelId already
            // reports this channel while it loads.
            this.playingChannelId = channelId;
            this.playerView.setVisibility(View.VISIBLE);
            mtEng.getPlayer().setVolume(this.muted ? 0.0f : 1.0f);
            // The engine is attached to the view on each play, including when it is reused for
            // another channel.
            mtEng.attacher(this.playerView);
            Function1 status3 = getOnStatus();
            if (status3 != null) {
                status3.invoke(Tr.INSTANCE.t("Chargement…"));
            }
            // The URL list goes to the engine's play in its given order, without commencer.
            mtEng.play(urls, false);
            return true;
        }
    }

    /**
     * Halts playback but keeps the engine so the next play can reuse it.
     */
    public final void stop() {
        // Returns early when there is neither a preview nor an engine, so onStatus is not cleared
        // for nothing.
        if (getPlayingChannelId() == null && this.engine == null) {
            return;
        }
        MoteurLecture engine = this.engine;
        if (engine != null) {
            engine.stop();
        }
        this.playingChannelId = null;
        this.playerView.setVisibility(View.GONE);
        Function1 status = getOnStatus();
        if (status != null) {
            status.invoke("");
        }
    }

    /**
     * Read only inside play, so changing it affects the next preview, not the one already running.
     */
    private boolean muted;

    public final boolean getMuted() {
        return muted;
    }

    public final void setMuted(boolean z) {
        muted = z;
    }

    /**
     * Safe to call more than once; only the first call releases the engine.
     */
    public final void release() {
        if (this.released) {
            return;
        }
        this.released = true;
        this.playingChannelId = null;
        MoteurLecture engine = this.engine;
        if (engine != null) {
            engine.release();
        }
        this.engine = null;
    }
}
