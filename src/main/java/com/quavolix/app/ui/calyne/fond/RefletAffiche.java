/*
 * Measures the average colour of a poster shown in an ImageView and hands it to the FondCalyne
 * behind that view as its reflection. choisir first uses a colour cached for the poster's address,
 * then measures the current bitmap, and if no bitmap is shown yet schedules one later attempt
 * through applyReflet. couleur shrinks the bitmap to 4×6 pixels, averages them with
 * RegleFondCalyne.moyenne and stores the result in an LRU cache of 300 entries keyed by address.
 */
package com.quavolix.app.ui.calyne.fond;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.quavolix.app.messages.Erreurs;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.Failure;
import unnamed.ResultUtils;

/**
 * Choisit la couleur du reflet d'après la couleur moyenne de l'affiche affichée,
 * gardée en cache par adresse.
 */
public final class RefletAffiche {

    /**
     * Nombre maximal de couleurs gardées en cache.
     */
    @Deprecated
    public static final int MAX_COULEURS = 300;

    /**
     * Délai avant un nouvel essai quand l'affiche n'est pas encore chargée.
     */
    @Deprecated
    public static final long ESSAI_MS = 600L;

    private static final Companion Companion = new Companion(null);
    /**
     * Only colours measured with a non-null address are stored, and the least recently used entry
     * is evicted past 300.
     */
    private final LruCache<String, Integer> couleurs = new LruCache<>(300);

    /**
     * Nouvel essai d'après l'image affichée.
     */
    public static final void applyReflet(ImageView image, RefletAffiche source,
            String adresse, FondCalyne fond) {
        // Only a BitmapDrawable yields pixels to measure; any other drawable leaves the reflection
        // unchanged.
        Object imageDrawable = image.getDrawable();
        Bitmap imageBitmap = imageDrawable instanceof BitmapDrawable
                ? ((BitmapDrawable) imageDrawable).getBitmap() : null;
        if (imageBitmap != null) {
            Integer couleur = source.couleur(imageBitmap, adresse);
            // A failed measurement is ignored here, so the delayed attempt never clears an
            // existing reflection.
            if (couleur != null) {
                fond.reflet(couleur);
            }
        }
    }

    private final Integer couleur(Bitmap image, String adresse) {
        Object bitmap = null;
        if (image.isRecycled()) {
            return null;
        }
        try {
            // Shrinking to 4×6 keeps the average cheap: 24 pixels whatever the poster size.
            bitmap = Bitmap.createScaledBitmap(image, 4, 6, true);
        } catch (Throwable th) {
            bitmap = new Failure(th);
        }
        Throwable cause = ResultUtils.exceptionOrNull(bitmap);
        if (cause != null) {
            Erreurs.INSTANCE.noter("calyne", "réduire une affiche pour son reflet", cause);
        }
        // A captured failure is logged above and turns into a null colour rather than propagating.
        Bitmap scaled = (Bitmap) (bitmap instanceof Failure ? null : bitmap);
        if (scaled == null) {
            return null;
        }
        int length = scaled.getWidth() * scaled.getHeight();
        int[] pixels = new int[length];
        scaled.getPixels(pixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
        // createScaledBitmap can return the source itself when sizes already match, and recycling
        // it would destroy the bitmap still displayed.
        if (scaled != image) {
            scaled.recycle();
        }
        RegleFondCalyne r = RegleFondCalyne.INSTANCE;
        Integer moyenne = r.moyenne(pixels);
        if (moyenne != null) {
            // The colour is returned even without an address; it is just not cached.
            if (adresse != null) {
                couleurs.put(adresse, moyenne);
            }
            return moyenne;
        }
        return null;
    }

    public final void choisir(ImageView image, String adresse) {
        Integer nomenclature;
        image.getClass();
        // No FondCalyne in the view's ancestry means there is nothing to tint, so the method
        // returns without any work.
        FondCalyne fondCalyne = FondCalyne.Companion.trouver(image);
        if (fondCalyne == null) {
            return;
        }

        /**
         * Couleur déjà mesurée pour cette adresse.
         */
        nomenclature = adresse == null
                ? null
                : couleurs.get(adresse);
        // A cached colour skips measuring the bitmap entirely.
        if (nomenclature != null) {
            fondCalyne.reflet(nomenclature);
            return;
        }
        // Without a usable bitmap, one retry is posted after ESSAI_MS (600 ms); applyReflet does
        // not reschedule, so a poster still not loaded then is left without a reflection.
        Object imageDrawable = image.getDrawable();
        Bitmap imageBitmap = imageDrawable instanceof BitmapDrawable
                ? ((BitmapDrawable) imageDrawable).getBitmap() : null;
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            // A measurement that returns null is passed on, making reflet fade the reflection to
            // transparent.
            fondCalyne.reflet(couleur(imageBitmap, adresse));
            return;
        }

        /**
         * Affiche pas encore chargée : nouvel essai plus tard.
         */
        image.postDelayed(() -> {applyReflet(image, this, adresse, fondCalyne);},
                ESSAI_MS);
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
