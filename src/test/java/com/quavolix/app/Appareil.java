package com.quavolix.app;

import android.content.Context;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import keystore.FournisseurAndroidKeyStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app, for the launcher and the tests: what a TV or phone has and Robolectric lacks
 * (the AndroidKeyStore provider, a Wi-Fi network with internet, an AAC encoder), keys that go as a remote's do (through
 * the view root of the window that has focus: the top dialog when one shows), and waiting in real time.
 */
public final class Appareil {
    private Appareil() {
    }

    /**
     * Before the activity is created: the keystore provider, a validated Wi-Fi network, an AAC encoder,
     * a TV out of touch mode (a remote drives it: its windows open with a focused view), and the phone
     * activity's opt-in to Android 13's back callback (android:enableOnBackInvokedCallback, which the
     * build's aapt, from Android 10, cannot write into the manifest).
     */
    public static void preparer() {
        int mode = RuntimeEnvironment.getApplication().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK;
        if (mode == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        }
        android.content.pm.PackageInfo paquet = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        for (android.content.pm.ActivityInfo activite : paquet.activities) {
            if (activite.name.equals(com.quavolix.app.telephone.TelephoneActivity.class.getName())) {
                activite.privateFlags |= android.content.pm.ActivityInfo.PRIVATE_FLAG_ENABLE_ON_BACK_INVOKED_CALLBACK;
            }
        }
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new FournisseurAndroidKeyStore());
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new RecreationVisible());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capacites = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacites).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capacites);
        // The AAC encoder a phone or tablet has (Robolectric lists no codec).
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).build())
            .build());
    }

    /**
     * A device adds an activity's window right after onResume. With frames paused (the launcher's: they come
     * as the clock goes) the host adds it later and draws it only when the clock moves, but gives a recreated
     * activity (activity.recreate(): a viewer profile chosen, the phone's return after an hour) its window's
     * focus at once, which needs the window drawn: so the window is added there, and a frame's time passes.
     */
    private static final class RecreationVisible implements android.app.Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(android.app.Activity activite) {
            View decor = activite.getWindow().getDecorView();
            if (!ShadowChoreographer.isPaused() || decor.getViewRootImpl() != null) return;
            activite.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            ReflectionHelpers.setField(activite, "mDecor", decor);
            ReflectionHelpers.callInstanceMethod(activite, "makeVisible");
            SystemClock.sleep(ShadowChoreographer.getFrameDelay().toMillis());
        }

        @Override public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { }
        @Override public void onActivityStarted(android.app.Activity a) { }
        @Override public void onActivityPaused(android.app.Activity a) { }
        @Override public void onActivityStopped(android.app.Activity a) { }
        @Override public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) { }
        @Override public void onActivityDestroyed(android.app.Activity a) { }
    }

    /**
     * Starts the provider stand-in (stubs/provider/ServeurFournisseur) on a free loopback port with this
     * catalogue file (stubs/provider/catalogue.txt: accounts demo/demo and paul/secret) and gives the
     * address to type in the app's form.
     */
    public static String fournisseur(String catalogue) {
        try (java.net.ServerSocket libre = new java.net.ServerSocket(0)) {
            int port = libre.getLocalPort();
            libre.close();
            provider.ServeurFournisseur.main(new String[]{catalogue, String.valueOf(port)});
            return "127.0.0.1:" + port;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Prepares the device, then starts the activity as the launcher does and lets it settle. */
    public static <T extends android.app.Activity> T lancer(Class<T> classe) {
        preparer();
        T activite = org.robolectric.Robolectric.buildActivity(classe).setup().get();
        attendreStable();
        return activite;
    }

    /**
     * Lets real time pass until the screen settles (the start's splash, its tidy-up and their work on
     * other threads done): its texts unchanged for three seconds and, out of touch mode (a TV), a view in
     * focus, within 30 seconds.
     */
    public static void attendreStable() {
        attendre(Duration.ofSeconds(2));
        List<String> avant = textes();
        int calmes = 0;
        long fin = System.nanoTime() + 30_000_000_000L;
        while (calmes < 6 && System.nanoTime() < fin) {
            attendreReel(0.5);
            List<String> maintenant = textes();
            View fenetre = fenetreActive();
            boolean prete = fenetre != null && (fenetre.isInTouchMode() || fenetre.findFocus() != null);
            calmes = maintenant.equals(avant) && !maintenant.isEmpty() && prete ? calmes + 1 : 0;
            avant = maintenant;
        }
    }

    /**
     * On the TV's welcome assistant (the address field has the focus), adds the Xtream provider as a user
     * does, and waits until the assistant closes or the form tells of a failure; gives whether it closed.
     */
    public static boolean connecterTele(String adresse, String utilisateur, String motDePasse) {
        taper(adresse);
        touche("DPAD_DOWN");
        taper(utilisateur);
        touche("DPAD_DOWN");
        taper(motDePasse);
        touche("ENTER");
        attendreQue(() -> !textes().contains("Ajouter") || textes().contains("Un souci : regardez le message sous le formulaire."), 30);
        attendreReel(1);
        return !textes().contains("Ajouter");
    }

    /** The windows on screen, bottom first (the activity's, then dialogs and pop-ups). */
    public static List<View> fenetres() {
        List<View> vues = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) vues.add(v);
        }
        // The window manager stacks windows by type (the activity's under its dialogs), then by age.
        vues.sort(java.util.Comparator.comparingInt(v -> v.getLayoutParams() instanceof WindowManager.LayoutParams
            ? ((WindowManager.LayoutParams) v.getLayoutParams()).type : 0));
        return vues;
    }

    /** The window that takes keys: the topmost one that can have focus. */
    public static View fenetreActive() {
        List<View> vues = fenetres();
        for (int i = vues.size() - 1; i >= 0; i--) {
            View v = vues.get(i);
            if (!(v.getLayoutParams() instanceof WindowManager.LayoutParams)
                || (((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return v;
        }
        return vues.isEmpty() ? null : vues.get(vues.size() - 1);
    }

    /** One press of a key (a KeyEvent name without KEYCODE_), down then up, as the remote sends it. */
    public static void touche(String nom) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + nom.trim());
        long t = SystemClock.uptimeMillis();
        envoyer(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        envoyer(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        // A hand on a remote leaves some time between two presses.
        attendre(Duration.ofMillis(300));
    }

    /**
     * A finger's tap on the view that shows this text or has it as its description (the top window
     * first), at its centre, through the view root of its window; false when no such view shows.
     */
    public static boolean toucher(String texte) {
        return toucher(texte, Duration.ZERO);
    }

    /** The same finger held on the view for this long before it lifts (a long press: its menu). */
    public static boolean toucher(String texte, Duration appui) {
        List<View> vues = fenetres();
        for (int i = vues.size() - 1; i >= 0; i--) {
            View cible = trouver(vues.get(i), texte);
            if (cible == null) continue;
            focaliser(vues.get(i));
            int[] xy = new int[2];
            cible.getLocationInWindow(xy);
            float x = xy[0] + cible.getWidth() / 2f, y = xy[1] + cible.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                if (action == MotionEvent.ACTION_UP) attendreImages(appui);
                MotionEvent evenement = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
                evenement.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                cible.getRootView().getViewRootImpl().dispatchInputEvent(evenement);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return true;
        }
        return false;
    }

    private static View trouver(View vue, String texte) {
        if (vue.getVisibility() != View.VISIBLE) return null;
        if (texte.contentEquals(vue.getContentDescription() == null ? "" : vue.getContentDescription())
            || vue instanceof android.widget.TextView && texte.contentEquals(((android.widget.TextView) vue).getText())) return vue;
        if (vue instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) vue).getChildCount(); i++) {
                View v = trouver(((android.view.ViewGroup) vue).getChildAt(i), texte);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Types the words, key by key. */
    public static void taper(String mots) {
        for (KeyEvent k : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(mots.toCharArray())) envoyer(k);
    }

    private static void envoyer(KeyEvent evenement) {
        View fenetre = fenetreActive();
        if (fenetre == null) return;
        focaliser(fenetre);
        fenetre.getViewRootImpl().dispatchInputEvent(evenement);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window manager gives the focus to the top window; a window without it drops keys and long presses. */
    private static void focaliser(View fenetre) {
        if (!fenetre.hasWindowFocus()) {
            fenetre.getViewRootImpl().windowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
            // The host gave the first focus before the window was laid out, so a scrolling container
            // (a dialog's button bar) kept it for itself; laid out, as on a device, it hands it to its view.
            View focus = fenetre.findFocus();
            if (focus instanceof android.view.ViewGroup) focus.requestFocus();
        }
    }

    /** Lets the main looper run for this much of its time (posted and delayed work). */
    public static void attendre(Duration duree) {
        shadowOf(Looper.getMainLooper()).idleFor(duree);
    }

    /**
     * The same, a frame's time at a time, as on a screen: with frames paused (the launcher's), each move of
     * the clock draws the frame due, and work that waits for a frame (a click, a long press) runs after it.
     */
    public static void attendreImages(Duration duree) {
        for (long t = 0; t < duree.toMillis(); t += ShadowChoreographer.getFrameDelay().toMillis()) attendre(ShadowChoreographer.getFrameDelay());
    }

    /** Lets real time pass, as attendreReel, until the condition holds or the seconds are over; tells which. */
    public static boolean attendreQue(java.util.function.BooleanSupplier condition, double secondes) {
        long fin = System.nanoTime() + (long) (secondes * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > fin) return false;
            attendreReel(0.1);
        }
        return true;
    }

    /** The texts shown in every window, bottom window first, in the order of their views. */
    public static List<String> textes() {
        List<String> textes = new ArrayList<>();
        for (View fenetre : fenetres()) textes(fenetre, textes);
        return textes;
    }

    private static void textes(View vue, List<String> textes) {
        if (vue.getVisibility() != View.VISIBLE) return;
        if (vue instanceof android.widget.TextView && ((android.widget.TextView) vue).getText().length() > 0) textes.add(((android.widget.TextView) vue).getText().toString());
        if (vue instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) vue).getChildCount(); i++) textes(((android.view.ViewGroup) vue).getChildAt(i), textes);
        }
    }

    /** Lets this many real seconds pass while the main looper runs, for work on other threads (network). */
    public static void attendreReel(double secondes) {
        long fin = System.nanoTime() + (long) (secondes * 1e9);
        while (System.nanoTime() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
