/*
 * Keeps the cast relay alive as a foreground service. Companion.demarrer starts it with the TV
 * name as an extra. onStartCommand then posts an ongoing notification, enters the foreground and
 * takes a CPU wake lock and a Wi-Fi lock. Companion.arreter stops it, and onDestroy releases both
 * locks. The notification's Pause and Stop buttons send intents back to this same service, which
 * passes them to the callbacks in the static actions field and leaves the foreground state and
 * locks alone. The volatile statics actions and enMarche are shared across threads and read or set
 * through Companion.
 */
package com.quavolix.app.cast.relais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.Failure;
import unnamed.Result;
import android.content.pm.ServiceInfo;

/**
 * Le **service de premier plan** du relais de cast.
 *
 * Tant qu'il tourne, l'app reste un **processus de premier plan** et garde le Wi-Fi + le processeur
 * éveillés → la télé continue de recevoir le flux. Une notification « Pause » / « Arrêter » permet de
 * piloter la lecture, même écran éteint.
 */
public final class ServiceRelais extends Service {
  /**
   * Gives callers static-style access to the actions callbacks, the running flag, and start and
   * stop helpers.
   */
  public static final Companion Companion = new Companion(null);
  private static final String ACTION_ARRET = "tvzapeo.relais.arret";
  private static final String ACTION_PAUSE = "tvzapeo.relais.pause";
  private static final String CANAL = "tvzapeo_relais";
  private static final String EXTRA_TELE = "tele";
  private static final int NOTIFICATION = 3480;
  /**
   * Callbacks run by the notification buttons. While this is null, a button press does nothing and
   * logs nothing.
   */
  public static volatile ServiceRelais.Actions actions;
  /**
   * Set to true only at the end of the start path, after the foreground call and the lock
   * attempts. Cleared first thing in onDestroy.
   */
  public static volatile boolean enMarche;
  /**
   * Null until verrouiller succeeds. It stays null after a failed acquire, so the next start
   * command tries again.
   */
  private PowerManager.WakeLock processeur;
  private WifiManager.WifiLock wifi;

  /**
   * Builds the relay notification. On API 26+ it first makes sure the channel exists. Tapping the
   * notification opens the app's launch activity. Pause and Stop are added as buttons whose
   * intents come back to onStartCommand instead of opening a screen.
   */
  private Notification notification(String tele) {
    // La notification a un canal et reste affichée (`setOngoing`), comme l'exige un service de premier plan.
    Object systemService = getSystemService("notification");
    NotificationManager manager = (NotificationManager)systemService;
    boolean isSdkAtLeastO = Build.VERSION.SDK_INT >= 26;
    // The channel is created only when missing, so repeated start commands reuse the existing one.
    if (isSdkAtLeastO && manager.getNotificationChannel("tvzapeo_relais") == null) {
      String idTitle = Tr.INSTANCE.t("Envoi vers une télé");
      manager.createNotificationChannel(new NotificationChannel("tvzapeo_relais", idTitle, 2));
    }
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // If the package has no launch intent, the notification is built with no tap action.
    PendingIntent contentIntent = launch != null ? PendingIntent.getActivity(this, 3, launch, 201326592) : null;
    Notification.Builder builder = (isSdkAtLeastO ? new Notification.Builder(this, "tvzapeo_relais") : new Notification.Builder(this)).setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(Tr.INSTANCE.f("Film envoyé sur %1$s", tele)).setContentText(Tr.INSTANCE.t("Gardez l’appareil allumé et sur le Wi-Fi")).setOngoing(true).setContentIntent(contentIntent);
    // Pause and Stop use request codes 1 and 2, and the content intent uses 3, so no two of these
    // PendingIntents share a request code.
    Notification.Action build = new Notification.Action.Builder(null, Tr.INSTANCE.t("Pause"), notification$action(this, "tvzapeo.relais.pause", 1)).build();
    Notification.Action build2 = new Notification.Action.Builder(null, Tr.INSTANCE.t("Arrêter"), notification$action(this, "tvzapeo.relais.arret", 2)).build();
    return builder.addAction(build).addAction(build2).build();
  }

  /**
   * Wraps an Intent that targets this service with the given action, so the button press arrives
   * as a start command.
   */
  private static final PendingIntent notification$action(ServiceRelais relais, String action, int request) {
    int flags = 201326592;
    return PendingIntent.getService(relais, request, new Intent(relais, ServiceRelais.class).setAction(action), flags);
  }

  /**
   * Takes each lock only when this instance does not already hold one, so repeated start commands
   * never stack locks. Both locks are non-reference-counted, so a single release in onDestroy
   * drops each one. A failure is logged and leaves its field null, and the service keeps running
   * without that lock.
   */
  private void verrouiller() {
    Object r;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    if (this.processeur == null) {
      try {
        Object systemService = getSystemService("power");
        wakeLock = ((PowerManager)systemService).newWakeLock(1, "tvzapeo:relais");
        r = wakeLock;
        wakeLock.setReferenceCounted(false);
        // tenu au plus 6 h
        wakeLock.acquire(21600000L);
      } catch (Throwable th) {
        r = new Failure(th);
      }
      Throwable th2 = Result.exceptionOrNull(r);
      if (th2 != null) {
        Erreurs.INSTANCE.noter("cast", "garder l'appareil allumé pendant le relais", th2);
      }
      // A Failure becomes null here, so the null check above lets a later call retry.
      this.processeur = (PowerManager.WakeLock)(r instanceof Failure ? null : r);
    }
    if (this.wifi == null) {
      try {
        Object systemService2 = getApplicationContext().getSystemService("wifi");
        wifiLock = ((WifiManager)systemService2).createWifiLock(3, "tvzapeo:relais");
        r = wifiLock;
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
      } catch (Throwable th3) {
        r = new Failure(th3);
      }
      Throwable th4 = Result.exceptionOrNull(r);
      if (th4 != null) {
        Erreurs.INSTANCE.noter("cast", "garder le Wi-Fi pendant le relais", th4);
      }
      wifiLock = (WifiManager.WifiLock)(r instanceof Failure ? null : r);
      this.wifi = wifiLock;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    enMarche = false;
    try {
      PowerManager.WakeLock it = this.processeur;
      if (it != null) {
        PowerManager.WakeLock it2 = it.isHeld() ? it : null;
        if (it2 != null) {
          it2.release();
        }
      }
    } catch (Throwable unused) {
    }
    try {
      WifiManager.WifiLock it3 = this.wifi;
      if (it3 != null) {
        WifiManager.WifiLock it4 = it3.isHeld() ? it3 : null;
        if (it4 != null) {
          it4.release();
        }
      }
    } catch (Throwable unused2) {
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Object r;
    Throwable th;
    String action = intent != null ? intent.getAction() : null;
    if (action != null) {
      switch (action.hashCode()) {
        case 149684081:
          if (action.equals("tvzapeo.relais.arret")) {
            try {
              ServiceRelais.Actions actions2 = actions;
              Function0 arreter = actions2 != null ? actions2.getArreter() : null;
              r = arreter != null ? arreter.invoke() : null;
            } catch (Throwable th2) {
              r = new Failure(th2);
            }
            th = Result.exceptionOrNull(r);
            if (th != null) {
              Erreurs.INSTANCE.noter("cast", "arrêt depuis la notification du relais", th);
            }
            // A callback that throws is only logged. The service keeps running until something
            // calls arreter.
            return 2;
          }
          break;
        case 163033751:
          if (action.equals("tvzapeo.relais.pause")) {
            try {
              ServiceRelais.Actions actions3 = actions;
              Function0 pause = actions3 != null ? actions3.getPause() : null;
              r = pause != null ? pause.invoke() : null;
            } catch (Throwable th3) {
              r = new Failure(th3);
            }
            th = Result.exceptionOrNull(r);
            if (th != null) {
              Erreurs.INSTANCE.noter("cast", "pause depuis la notification du relais", th);
            }
            return 2;
          }
          break;
      }
    }
    String str = intent != null ? intent.getStringExtra("tele") : null;
    if (str == null) {
      // Without the extra, the title falls back to a translated generic TV label.
      str = Tr.INSTANCE.t("la télé");
    }
    Notification notif = notification(str);
    // API 29+ names the media playback service type. Older versions call startForeground with
    // the NOTIFICATION id alone.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(NOTIFICATION, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(NOTIFICATION, notif);
    }
    // Locks are taken after entering the foreground, and then the running flag is raised.
    verrouiller();
    enMarche = true;
    return 2;
  }

  /**
   * Immutable pair of callbacks, one for each notification button. Either one may be null, which
   * makes that button do nothing.
   */
  public static final class Actions {
    private final Function0 arreter;
    private final Function0 pause;
    public Actions(Function0 pause, Function0 arreter) {
      this.pause = pause;
      this.arreter = arreter;
    }

    public final Function0 getArreter() {
      return this.arreter;
    }

    public final Function0 getPause() {
      return this.pause;
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public final ServiceRelais.Actions getActions() {
      return ServiceRelais.actions;
    }

    public final boolean getEnMarche() {
      return ServiceRelais.enMarche;
    }

    public final void setActions(ServiceRelais.Actions actions) {
      ServiceRelais.actions = actions;
    }

    /**
     * On API 26+ startForegroundService requires the service to call startForeground soon.
     * onStartCommand does that for every intent sent from here, because these carry no action. Any
     * exception is logged and swallowed, so callers never see it.
     */
    public static void demarrer(Context context, String tele) {
      Object r;
      try {
        Intent i = new Intent(context, ServiceRelais.class).putExtra("tele", tele);
        if (Build.VERSION.SDK_INT >= 26) {
          r = context.startForegroundService(i);
        } else {
          r = context.startService(i);
        }
      } catch (Throwable th) {
        r = new Failure(th);
      }
      Throwable th2 = Result.exceptionOrNull(r);
      if (th2 != null) {
        Erreurs.INSTANCE.noter("cast", "démarrer le service du relais", th2);
      }
    }

    /**
     * stopService leads to onDestroy, which releases the locks. Its boolean result is discarded,
     * and exceptions are only logged.
     */
    public static void arreter(Context context) {
      Object r;
      try {
        Intent i = new Intent(context, ServiceRelais.class);
        r = Boolean.valueOf(context.stopService(i));
      } catch (Throwable th) {
        r = new Failure(th);
      }
      Throwable th2 = Result.exceptionOrNull(r);
      if (th2 != null) {
        Erreurs.INSTANCE.noter("cast", "arrêter le service du relais", th2);
      }
    }
  }
}
