package com.quavolix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavolix.app.telephone.TelephoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, with Robolectric as the Android host: not a test, it asserts nothing.
 * It opens MainActivity (or TelephoneActivity with -Dactivite=telephone), plays the keys of -Dtouches
 * (comma-separated KeyEvent names without KEYCODE_, e.g. DPAD_DOWN,DPAD_CENTER,BACK, or text:words to
 * type), and after the start and each key writes a screen shot to target/lanceur/ and prints the texts
 * on screen. Run: mvn test -Dtest=Lanceur -Dtouches=DPAD_DOWN,DPAD_CENTER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanceur {

    @Test
    public void lancer() throws IOException {
        boolean telephone = "telephone".equals(System.getProperty("activite"));
        int largeur = telephone ? 1080 : 1920;
        int hauteur = telephone ? 2340 : 1080;
        RuntimeEnvironment.setQualifiers(telephone ? "w360dp-h780dp-port-xxhdpi" : "w1920dp-h1080dp-land-television-mdpi");
        Class<? extends Activity> classe = telephone ? TelephoneActivity.class : MainActivity.class;
        Activity activite = Robolectric.buildActivity(classe).setup().get();
        File dossier = new File("target/lanceur");
        dossier.mkdirs();
        attendre();
        montrer(activite, largeur, hauteur, new File(dossier, "00-depart.png"));
        String touches = System.getProperty("touches", "");
        int etape = 0;
        for (String touche : touches.isEmpty() ? new String[0] : touches.split(",")) {
            if (touche.startsWith("text:")) {
                KeyEvent[] frappes = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(touche.substring(5).toCharArray());
                for (KeyEvent k : frappes) activite.dispatchKeyEvent(k);
            } else {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + touche.trim());
                boolean prise = activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                // The arrows no view takes move the focus, as the device's view root does.
                int sens = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
                View focus = activite.getWindow().getDecorView().findFocus();
                View suivante = !prise && sens != 0 && focus != null ? focus.focusSearch(sens) : null;
                if (suivante != null) suivante.requestFocus(sens);
            }
            attendre();
            montrer(activite, largeur, hauteur, new File(dossier, String.format("%02d-%s.png", ++etape, touche.replaceAll("[^A-Za-z0-9_]", "_"))));
        }
    }

    private static void attendre() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void montrer(Activity activite, int largeur, int hauteur, File fichier) throws IOException {
        View vue = activite.getWindow().getDecorView();
        vue.measure(View.MeasureSpec.makeMeasureSpec(largeur, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(hauteur, View.MeasureSpec.EXACTLY));
        vue.layout(0, 0, largeur, hauteur);
        Bitmap image = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
        vue.draw(new Canvas(image));
        try (FileOutputStream sortie = new FileOutputStream(fichier)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("== " + fichier);
        textes(vue);
    }

    private static void textes(View vue) {
        if (vue.getVisibility() != View.VISIBLE) return;
        if (vue instanceof TextView && ((TextView) vue).getText().length() > 0) System.out.println(((TextView) vue).getText());
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) textes(((ViewGroup) vue).getChildAt(i));
        }
    }
}
