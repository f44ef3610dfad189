/*
 * Runnable that performs one of many deferred actions on its target. The byte kind fixed at
 * construction picks the action, and the target is cast to the type that case expects. Most cases
 * forward to a static helper. A few do the work inline: counting down a pending counter, updating
 * player state, closing a channel only on its owner thread, sending an analytics event, and
 * resetting a watchdog. A target of the wrong type throws ClassCastException when the task runs.
 */
package unnamed;

import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.work.CoroutineWorker;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.quavolix.app.aide.AidePage;
import com.quavolix.app.assistant.EcranBienvenue;
import com.quavolix.app.bandeannonce.CadreBandeAnnonce;
import com.quavolix.app.cast.relais.EnvoiRelais;
import com.quavolix.app.dessin.AnimationReglee;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.hote.AvisGuidePages;
import com.quavolix.app.hote.ChargementDemarrage;
import com.quavolix.app.hote.ChargementDemarrage$telecharger$1;
import com.quavolix.app.listes.BoucleListes;
import com.quavolix.app.lofareplay.CacheReplay;
import com.quavolix.app.lofareplay.FluxReseau;
import com.quavolix.app.telephone.DemarrageTelephone;
import com.quavolix.app.ui.attente.AttenteMascotte;
import com.quavolix.app.ui.marvin.AccueilPage;
import com.quavolix.app.ui.recherche.EnteteRecherche;
import com.quavolix.app.ui.scene.BulleMascotte;
import com.quavolix.app.ui.tv.CarteChaineKt;
import com.quavolix.app.ui.tv.ChannelNumberEntry;

public final class DispatchTask2 implements Runnable {
    /**
     * Values 0 to 28 select the listed cases; every other byte purges old EPG programs through the
     * default branch.
     */
    public final byte kind;
    public final Object target;

    public DispatchTask2(Object target, byte kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                AccueilPage.restoreFocus((AccueilPage)this.target);
                return;
            case 1:
                AidePage.onAvanceTick((AidePage)this.target);
                return;
            case 2:
                AnimationReglee.relancer((AnimationReglee)this.target);
                return;
            case 3: {
                PendingCounter counter = (PendingCounter)this.target;
                // Holding the counter's lock makes the finished check and the decrement one step
                // with respect to other code locking it.
                synchronized(counter.lock) {
                    // Once the counter is finished, further runs change nothing.
                    if (!counter.finished) {
                        long remaining = --counter.pendingCount;
                        // If pendingCount is 1, it drops to 0 and the counter completes. If it is
                        // 0, it drops to -1 and the counter fails with IllegalStateException. If
                        // it is 3, it drops to 2 and nothing else happens.
                        if (remaining <= 0L) {
                            if (remaining < 0L) {
                                counter.fail(new IllegalStateException());
                            } else {
                                counter.complete();
                            }
                        }
                    }
                }

                return;
            }
            case 4:
                AttenteMascotte.runEnsuite((AttenteMascotte)this.target);
                return;
            case 5: {
                StateUpdateTask task = (StateUpdateTask)this.target;
                // The player state changes only while the owner is still active.
                if (task.owner.active) {
                    task.listener.player.setState(3, false);
                }

                return;
            }
            case 6:
                ((DeferredAction)this.target).execute();
                return;
            case 7: {
                ThreadBoundChannel channel = (ThreadBoundChannel)this.target;
                // The channel is closed only when this runs on its owner thread; on any other
                // thread the task does nothing.
                if (Thread.currentThread() == (Thread)channel.ownerThread) {
                    channel.close(-1, new ErreurImpossible((byte)2));
                }

                return;
            }
            case 8:
                AvisGuidePages.declencherLot((AvisGuidePages)this.target);
                return;
            case 9:
                BoucleListes.focusFirstItem((AbsListView)this.target);
                return;
            case 10:
                BulleMascotte.advanceDots((BulleMascotte)this.target);
                return;
            case 11:
                CacheReplay.closeQuietly((FluxReseau)this.target);
                return;
            case 12:
                CacheReplay.startSurveillance((CacheReplay)this.target);
                return;
            case 13:
                CadreBandeAnnonce.verifierDelai((CadreBandeAnnonce)this.target);
                return;
            case 14:
                CarteChaineKt.revealImage((ImageView)this.target);
                return;
            case 15:
                ChannelNumberEntry.commitPending((ChannelNumberEntry)this.target);
                return;
            case 16:
                ChargementDemarrage$telecharger$1.proposerChoixGuides((ChargementDemarrage)this.target);
                return;
            case 17:
                ConstraintTrackingWorker.b((ConstraintTrackingWorker)this.target);
                return;
            case 18:
                ConstraintTrackingWorker.a((CoroutineJob)this.target);
                return;
            case 19:
                CoroutineWorker.a((CoroutineWorker)this.target);
                return;
            case 20: {
                AnalyticsRelay relay = (AnalyticsRelay)this.target;
                // The same stamp goes to both sendEvent and the notifier, so the two agree on the
                // event time.
                EventStamp stamp = relay.currentEventTime();
                relay.sendEvent(stamp, 1028, new EventNotifier(stamp, (byte)1));
                // The listener set is released only after the event has been sent.
                relay.listenerSet.release();
                return;
            }
            case 21: {
                PlaybackWatchdog watchdog = (PlaybackWatchdog)this.target;
                long elapsed = watchdog.elapsedMs;
                // The reset happens once elapsedMs reaches 300000 ms, which is five minutes:
                // 299999 leaves everything unchanged, while 300000 resets the tracker and sets
                // elapsedMs back to 0.
                if (elapsed >= 300000L) {
                    watchdog.tracker.reset();
                    watchdog.elapsedMs = 0L;
                }

                return;
            }
            case 22:
                ((ToggleController)this.target).setEnabled(false);
                return;
            case 23:
                ((PendingUpdate)this.target).apply();
                return;
            case 24:
                ((PlayerHolder)this.target).player.refresh();
                return;
            case 25:
                DemarrageTelephone.continuerDemarrage((DemarrageTelephone)this.target);
                return;
            case 26:
                EcranBienvenue.sceneRefreshAction((EcranBienvenue)this.target);
                return;
            case 27:
                EnteteRecherche.montrerClavierDiffere((EnteteRecherche)this.target);
                return;
            case 28:
                EnvoiRelais.showFirstTimeMessage((EnvoiRelais)this.target);
                return;
            // Any kind outside 0 to 28 lands here.
            default:
                EpgManager.purgeOldPrograms((EpgManager)this.target);
        }
    }
}
