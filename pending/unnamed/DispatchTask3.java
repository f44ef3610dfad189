/*
 * Holds a kind byte and three objects, and run uses the kind to choose one of thirty handlers,
 * casting first, second and third to the types that handler takes. Most kinds forward the three
 * values straight to a static function. Kind 3 records a new format and notifies listeners. Kind 4
 * releases an AudioTrack and keeps a shared release executor. Kind 15 finds a transport backend
 * and schedules delivery, and kind 20 attaches a media metrics session. If the objects do not
 * match the kind, run throws ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioTrack;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavolix.app.MainActivity;
import com.quavolix.app.backup.BackupEtat;
import com.quavolix.app.backup.BackupFlow;
import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.cast.DemandeEnvoi;
import com.quavolix.app.cast.Envoi;
import com.quavolix.app.cast.RegleOrdreEnvoi;
import com.quavolix.app.cast.RegleRapportRecepteur;
import com.quavolix.app.cast.relais.EnvoiRelais;
import com.quavolix.app.cast.relais.RelaisMkv;
import com.quavolix.app.catalog.CatalogCounts;
import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.data.ProfileStore;
import com.quavolix.app.epg.EpgReplaySupport;
import com.quavolix.app.epgcore.GuidesAVerifier;
import com.quavolix.app.fiche.FenetreCrayon;
import com.quavolix.app.guidemagazine.ChercheurLienVod;
import com.quavolix.app.hote.ChoixGuidesDemarrageKt;
import com.quavolix.app.hote.FournisseursKt;
import com.quavolix.app.hote.GuideExterneKt;
import com.quavolix.app.lofareplay.ReplayRepository;
import com.quavolix.app.saisiemobile.FenetreSaisie;
import com.quavolix.app.ui.looping.fiche.FicheLooping;
import com.quavolix.app.ui.marvin.favoris.FavorisMarvinPage;
import com.quavolix.app.ui.marvin.fiche.ChoixMarvin;
import com.quavolix.app.ui.marvin.fiche.FicheMarvin;
import com.quavolix.app.ui.menu.AppMenu;
import com.quavolix.app.ui.menu.AppMenuRailKt;
import com.quavolix.app.ui.settings.ActionStatus;
import com.quavolix.app.ui.settings.AppareilKt;
import com.quavolix.app.ui.settings.GuideAVerifierReglagesKt;
import com.quavolix.app.ui.settings.GuideReglagesKt;
import com.quavolix.app.ui.settings.SettingsPage;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;
import kotlin.jvm.functions.Function0;

/** Runs one of several three-argument tasks, selected by kind. */
public final class DispatchTask3 implements Runnable {
  /**
   * Kinds 0 to 28 each have a case; any other value falls to the default, which shows a test
   * result in a dialog.
   */
  public final byte kind;
  public final Object first;
  public final Object second;
  public final Object third;

  /**
   * Sets kind 15 and stores the scheduler, the record and the payload in that order for the
   * event-scheduling branch.
   */
  public DispatchTask3(EventScheduler eventScheduler, EventRecord eventRecord, Exhausted exhausted, EventPayload eventPayload) {
    this.kind = 15;
    this.first = eventScheduler;
    this.second = eventRecord;
    this.third = eventPayload;
  }

  /**
   * The objects are stored in argument order; run reads them back as obj3 for first, obj2 for
   * second and obj for third.
   */
  public DispatchTask3(Object obj, Object obj2, Object obj3, byte p0) {
    this.kind = p0;
    this.first = obj;
    this.second = obj2;
    this.third = obj3;
  }

  /**
   * Used by kind 20. If the "media_metrics" system service is missing, it logs a warning and
   * attaches nothing. Otherwise it wraps a new playback session, attaches it to the controller,
   * and stores the session id in the holder.
   */
  private void attachMetricsSession() {
    Context context = (Context) this.first;
    PlaybackController playbackController = (PlaybackController) this.second;
    SessionHolder sessionHolder = (SessionHolder) this.third;
    MetricsSession createForAudioSink;
    MediaMetricsManager mediaMetricsManager = (MediaMetricsManager) context.getSystemService("media_metrics");
    if (mediaMetricsManager == null) {
      createForAudioSink = null;
    } else {
      createForAudioSink = new MetricsSession(context, mediaMetricsManager.createPlaybackSession());
    }
    if (createForAudioSink == null) {
      CollectionsFactory.warn("ExoPlayerImpl", "MediaMetricsService unavailable.");
      return;
    }
    playbackController.attach(createForAudioSink);
    LogSessionId sessionId = createForAudioSink.session.getSessionId();
    // The id is written under the holder's lock, and the check before it requires that no id has
    // been stored yet, so a second attach on the same holder fails.
    synchronized (sessionHolder) {
      TaggedHolder taggedHolder = sessionHolder.holder;
      taggedHolder.getClass();
      LogSessionId none = LogSessionId.LOG_SESSION_ID_NONE;
      Assertions.checkState(SessionIds.isNone((LogSessionId) taggedHolder.payload));
      taggedHolder.payload = sessionId;
    }
  }

  @Override
  public final void run() {
    byte b = this.kind;
    // The local names run in reverse: obj is third, obj2 is second and obj3 is first.
    Object obj = this.third;
    Object obj2 = this.second;
    Object obj3 = this.first;
    switch (b) {
      case 0:
        AppMenuRailKt.focusPageIfMenuFocused((AppMenu) obj3, (AppMenu.Active) obj2, (View) obj);
        break;
      case 1:
        AppareilKt.detectDeviceInBackground((SettingsPage) obj3, (ActionStatus) obj2, (String) obj);
        break;
      case 2:
        AppareilKt.finishCacheClear(obj3, (ActionStatus) obj2, (SettingsPage) obj);
        break;
      case 3:
        PlayerHolder playerHolder = (PlayerHolder) obj3;
        Format2 format2 = (Format2) obj2;
        ListenerHolder listenerHolder = (ListenerHolder) obj;
        PlayerBundle playerBundle = playerHolder.playerRef;
        String str = LogTags.value;
        PlaybackController playbackController = ((PlayerImpl) playerBundle).controller;
        // The format is stored before the event time is created, so listeners notified under code
        // 1009 can read the new currentFormat.
        playbackController.currentFormat = format2;
        EventDispatcher eventDispatcher = playbackController.eventDispatcher;
        SnapshotState createEventTime = eventDispatcher.createEventTime();
        eventDispatcher.notify(createEventTime, 1009, new EventDispatch(createEventTime, format2, listenerHolder, (byte) 1));
        break;
      case 4:
        AudioTrack audioTrack = (AudioTrack) obj3;
        Handler handler = (Handler) obj2;
        ReleaseListener releaseListener = (ReleaseListener) obj;
        try {
          audioTrack.flush();
          audioTrack.release();
        } finally {
          // Posting is skipped once the handler's thread has ended.
          if (handler.getLooper().getThread().isAlive()) {
            handler.post(new RunnableDispatcher(releaseListener, (byte) 7));
          }
          // The shared release executor is shut down once no release is pending.
          synchronized (AudioOutput.releaseLock) {
            // The count changes only under releaseLock. With two pending releases, the first
            // brings it to 1 and the second to 0, which shuts the executor down and clears the
            // static field.
            if (--AudioOutput.pendingReleaseCount == 0) {
              ExecutorService releaseExecutor = AudioOutput.releaseExecutor;
              releaseExecutor.shutdown();
              AudioOutput.releaseExecutor = null;
            }
          }
        }
        break;
      case 5:
        BackupFlow.copyToUsbInWorker((BackupFlow) obj3, (AlertDialog) obj2, (BackupEtat) obj);
        break;
      case 6:
        BackupFlow.saveInWorker((BackupFlow) obj3, (AlertDialog) obj2, (Callable1) obj);
        break;
      case 7:
        BackupFlow.reportFileCopyResult((BackupFlow) obj3, obj2, (String) obj);
        break;
      case 8:
        BackupFlow.updateProgressText((BackupFlow) obj3, (TextView) obj2, (ValueRef) obj);
        break;
      case 9:
        BackupFlow.writeCopyToUri((BackupFlow) obj3, (Uri) obj2, (byte[]) obj);
        break;
      case 10:
        CastEnvoi.reagirRapport((CastEnvoi) obj3, (RegleRapportRecepteur.Rapport) obj2, (String) obj);
        break;
      case 11:
        CastEnvoi.appliquerResultat((CastEnvoi) obj3, (RegleOrdreEnvoi.Issue) obj2, (DemandeEnvoi) obj);
        break;
      case 12:
        ChercheurLienVod.storeResults((List) obj3, (ChercheurLienVod) obj2, (HashMap) obj);
        break;
      case 13:
        ChoixGuidesDemarrageKt.choisirGuidesEnFond((MainActivity) obj3, (ConnectionProfile) obj2, (Function0) obj);
        break;
      case 14:
        ChoixMarvin.focusSiVoile((ChoixMarvin) obj3, (FrameLayout) obj2, (View) obj);
        break;
      case 15:
        EventScheduler eventScheduler = (EventScheduler) obj3;
        EventRecord eventRecord = (EventRecord) obj2;
        String str2 = eventRecord.name;
        EventPayload eventPayload = (EventPayload) obj;
        eventScheduler.getClass();
        Logger logger = EventScheduler.logger;
        try {
          // The backend is looked up by the record's name. A missing backend is logged and the
          // event is dropped without an exception reaching the caller, and any other exception is
          // only logged as well.
          TransportBackend transportBackend = eventScheduler.backends.lookup(str2);
          if (transportBackend == null) {
            String str3 = "Transport backend '" + str2 + "' is not registered";
            logger.warning(str3);
            new IllegalArgumentException(str3);
          } else {
            // The payload is converted on the current thread, and delivery runs later on the
            // scheduler's executor.
            eventScheduler.executor.execute(new DeliveryTask(eventScheduler, eventRecord, ((BackendFactory) transportBackend).convert(eventPayload), (byte) 0));
          }
        } catch (Exception e) {
          logger.warning("Error scheduling event " + e.getMessage());
        }
        break;
      case 16:
        EnvoiRelais.keepNextRelais((EnvoiRelais) obj3, (Envoi) obj2, (RelaisMkv) obj);
        break;
      case 17:
        EnvoiRelais.prepareNextEpisode((EnvoiRelais) obj3, (String) obj2, (Function0) obj);
        break;
      case 18:
        EpgReplaySupport.applyLoadedChannels((EpgReplaySupport) obj3, obj2, (Function0) obj);
        break;
      case 19:
        EpgReplaySupport.startLoading((EpgReplaySupport) obj3, (ReplayRepository) obj2, (Function0) obj);
        break;
      case 20:
        attachMetricsSession();
        break;
      case 21:
        FavorisMarvinPage.appliquerRelecture((FavorisMarvinPage) obj3, (ReloadResult) obj2, (Set) obj);
        break;
      case 22:
        FenetreCrayon.onTitreTelephone((FenetreCrayon) obj3, (ValueRef) obj2, obj);
        break;
      case 23:
        FenetreSaisie.deliverIfAlive((Activity) obj3, (Callable1) obj2, obj);
        break;
      case 24:
        FicheLooping.viderPhotosSiEgal((FicheLooping) obj3, (TextView) obj2, (String) obj);
        break;
      case 25:
        FicheMarvin.effacerPhotos((FicheMarvin) obj3, (TextView) obj2, (String) obj);
        break;
      case 26:
        FournisseursKt.apresModificationFournisseur((MainActivity) obj3, (ConnectionProfile) obj2, (ProfileStore.ProviderEntry) obj);
        break;
      case 27:
        GuideAVerifierReglagesKt.showGuideResume((SettingsPage) obj3, (GuidesAVerifier.Resume) obj2, (ActionStatus) obj);
        break;
      case 28:
        GuideExterneKt.showCatalogCounts((MainActivity) obj3, (CatalogCounts) obj2, (CatalogStore.ActorCoverage) obj);
        break;
      default:
        GuideReglagesKt.showTestResult((AlertDialog) obj3, (TextView) obj2, (String) obj);
        break;
    }
  }
}
