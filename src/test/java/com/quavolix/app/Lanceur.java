package com.quavolix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.telephone.TelephoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start on this machine, with Robolectric as the Android host: not a test, it asserts nothing.
 * It prepares the device (Appareil: keystore, Wi-Fi), opens MainActivity (or TelephoneActivity with
 * -Dactivite=telephone), plays the steps of -Dtouches (comma-separated KeyEvent names without KEYCODE_,
 * e.g. DPAD_DOWN,DPAD_CENTER,BACK, sent to the window that has focus; text:words to type; tap:TEXT to tap
 * the view that shows TEXT or has it as its description, as a finger on a touch screen, tap:TEXT+tap:TEXT
 * taps in a row; long:TEXT holds the finger on it, a long press; attente:N to let N real seconds pass while
 * the app works; KEY+KEY presses keys in a row, as a hand does, without the pause that follows each step;
 * HOME to leave the app and come back to it), and after the start and each step writes a screen shot of
 * the windows that show to target/lanceur/ and prints the texts on screen, dialogs included, and the toasts
 * shown. An activity the app recreates goes on as the new one. -Dqualifiers=... sets the screen
 * (for instance w1920dp-h1080dp-land-mdpi, a touch tablet that is not a TV, for MainActivity);
 * -Dinterface=RAIL (or TOP_BAR, FRIPON; MARVIN by default) starts in that interface, as a restart would.
 * Run: mvn test -Dtest=Lanceur -Dtouches=DPAD_DOWN,DPAD_CENTER,attente:10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanceur {
    private static int toasts;

    @Test
    public void lancer() throws IOException {
        boolean telephone = "telephone".equals(System.getProperty("activite"));
        int largeur = telephone ? 1080 : 1920;
        int hauteur = telephone ? 2340 : 1080;
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", telephone ? "w360dp-h780dp-port-xxhdpi" : "w1920dp-h1080dp-land-television-mdpi"));
        // A screen's frames come as the clock goes (16 ms), not back to back: screens that ask for every
        // frame (LOOPING's decor, the speed test) would otherwise keep the looper busy without end.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Appareil.preparer();
        // -Dinterface=RAIL|TOP_BAR|MARVIN|FRIPON: the interface as chosen earlier in Réglages (choosing it there
        // restarts the app, which ends this JVM).
        String disposition = System.getProperty("interface");
        if (disposition != null) new SettingsStore(RuntimeEnvironment.getApplication()).setInterfaceLayout(SettingsStore.InterfaceLayout.valueOf(disposition));
        Class<? extends Activity> classe = telephone ? TelephoneActivity.class : MainActivity.class;
        // -Dinstallation=N: the app was installed N days ago (a trial past its days ends in the activation window).
        String jours = System.getProperty("installation");
        if (jours != null) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).firstInstallTime =
            System.currentTimeMillis() - Long.parseLong(jours) * 24 * 3600 * 1000;
        org.robolectric.android.controller.ActivityController<? extends Activity> controleur = Robolectric.buildActivity(classe).setup();
        File dossier = new File("target/lanceur");
        dossier.mkdirs();
        Appareil.attendreStable();
        montrer(largeur, hauteur, new File(dossier, "00-depart.png"));
        String touches = System.getProperty("touches", "");
        int etape = 0;
        for (String touche : touches.isEmpty() ? new String[0] : touches.split(",")) {
            if (touche.startsWith("tap:")) {
                for (String texte : touche.substring(4).split("\\+tap:")) {
                    if (!Appareil.toucher(texte)) System.out.println("(nothing shows " + texte + ")");
                }
            } else if (touche.startsWith("long:")) {
                if (!Appareil.toucher(touche.substring(5), Duration.ofSeconds(1))) System.out.println("(nothing shows " + touche.substring(5) + ")");
            } else if (touche.startsWith("text:")) {
                Appareil.taper(touche.substring(5));
            } else if (touche.equals("HOME")) {
                // The remote's Home key, which the system keeps: the app goes to the background, then the user comes back to it.
                controleur.pause().stop().restart().resume();
            } else if (touche.startsWith("attente:")) {
                Appareil.attendreReel(Double.parseDouble(touche.substring(8)));
            } else {
                for (String t : touche.split("\\+")) Appareil.touche(t);
            }
            Appareil.attendreImages(Duration.ofSeconds(2));
            montrer(largeur, hauteur, new File(dossier, String.format("%02d-%s.png", ++etape, touche.replaceAll("[^A-Za-z0-9_]", "_"))));
        }
    }

    private static void montrer(int largeur, int hauteur, File fichier) throws IOException {
        Bitmap image = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
        Canvas toile = new Canvas(image);
        // The windows that show, bottom first, as the screen draws them: the activity's over the whole screen,
        // a dialog or pop-up where the window manager puts it (its gravity), the screen dimmed under it if it asks.
        for (View vue : Appareil.fenetres()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) vue.getLayoutParams();
            if (lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                vue.measure(View.MeasureSpec.makeMeasureSpec(largeur, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(hauteur, View.MeasureSpec.EXACTLY));
                vue.layout(0, 0, largeur, hauteur);
            }
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) toile.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            Rect place = new Rect();
            Gravity.apply(lp.gravity, vue.getWidth(), vue.getHeight(), new Rect(0, 0, largeur, hauteur), lp.x, lp.y, place);
            toile.save();
            toile.translate(place.left, place.top);
            vue.draw(toile);
            toile.restore();
        }
        try (FileOutputStream sortie = new FileOutputStream(fichier)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("== " + fichier);
        for (String texte : Appareil.textes()) System.out.println(texte);
        // The toasts shown since the last step (a device shows them a few seconds over the screen).
        java.util.List<android.widget.Toast> montres = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < montres.size(); toasts++) System.out.println("(toast) " + ReflectionHelpers.getField(Shadow.extract(montres.get(toasts)), "text"));
    }
}
