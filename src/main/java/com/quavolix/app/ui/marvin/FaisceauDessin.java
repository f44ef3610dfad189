/*
 * A Drawable that paints a rainbow beam. On the first draw at a given size, it builds and caches a
 * bitmap of sixteen stacked white translucent trapezoids. It then applies a vertical alpha mask
 * (DST_IN) and recolours the result with the horizontal logo gradient (SRC_IN). Every draw copies
 * the cached bitmap, then adds a flattened orange radial glow near the bottom. onBoundsChange
 * drops the cache. setAlpha and setColorFilter do nothing, so the drawable's look depends only on
 * its bounds.
 */
package com.quavolix.app.ui.marvin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * {@link Drawable} du faisceau arc-en-ciel : trapèzes translucides empilés, fondu vers le bas,
 * recolorés par le dégradé du logo, et un halo chaud en bas.
 */
public final class FaisceauDessin extends Drawable {

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) { this(); }
    }

    private static final Companion Companion = new Companion(null);

    /** Nombre de trapèzes translucides superposés. */
    @Deprecated
    public static final int COUCHES = 16;

    // Peinture du halo.
    private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Alpha d'un trapèze (sur 255). */
    @Deprecated
    public static final int OPACITE_COUCHE = 46;

    /** Alpha visé en bas du faisceau. */
    @Deprecated
    public static final int OPACITE_BAS = 140;

    @Nullable private Bitmap image;

    /** Empile des trapèzes translucides, puis applique un masque vertical et la couleur. */
    private Bitmap fabriquer(int largeur, int hauteur) {
        // Le bitmap est gardé jusqu'au prochain changement de taille.
        Bitmap bmp = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The trapezoids end at 88% of the height. Below that line the bitmap stays transparent.
        float yBase = hauteur * 0.88f;
        Path trapeze = new Path();
        // Empiler les trapèzes un à un.
        p.setColor(Color.argb(OPACITE_COUCHE, 255, 255, 255));
        // The trapezoids overlap, so the centre, which all sixteen cover, builds up the most
        // alpha, while the outer bands get fewer layers.
        for (int i = 0; i < COUCHES; i++) {
            // The divisor is 15, so i = 15 gives exactly t = 1.
            float t = (float) i / (COUCHES - 1);       // 0..1
            // Les bords se rapprochent peu à peu du centre.
            float hautG = 0.09f * t + 0.31f;
            float basG = t * 0.12f;
            float hautD = 1 - hautG;
            float basD = 1 - basG;
            trapeze.reset();
            trapeze.moveTo(hautG * largeur, 0f);
            trapeze.lineTo(hautD * largeur, 0f);
            trapeze.lineTo(basD * largeur, yBase);
            trapeze.lineTo(basG * largeur, yBase);
            trapeze.close();
            cvs.drawPath(trapeze, p);
        }

        // Masque de transparence vertical.
        p.setColor(Color.WHITE);
        // DST_IN keeps the existing pixels scaled by the mask's alpha. They are fully transparent
        // at the top, 140/255 at 85% of yBase, and (int)(140 × 0.67) = 93 at yBase.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        p.setShader(new LinearGradient(0f, 0f, 0f, yBase,
                new int[]{Color.argb(0, 0, 0, 0),
                        Color.argb(OPACITE_BAS, 0, 0, 0),
                        Color.argb((int) (OPACITE_BAS * 0.67), 0, 0, 0)},
                new float[]{0f, 0.85f, 1f}, Shader.TileMode.CLAMP));
        cvs.drawRect(0, 0, largeur, hauteur, p);

        // Recolore avec le dégradé arc-en-ciel du logo en gardant l'alpha (SRC_IN).
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With null positions, the five colours are spread evenly from the left edge to the right
        // edge.
        p.setShader(new LinearGradient(0f, 0f, largeur, 0f, CouleursLogo.INSTANCE.getARC_EN_CIEL(), null, Shader.TileMode.CLAMP));
        cvs.drawRect(0, 0, largeur, hauteur, p);

        return bmp;
    }

    @Override
    public void draw(@NonNull Canvas cv) {
        Rect r = getBounds();
        int w = r.width();
        int h = r.height();
        // Empty bounds return before anything is allocated, since Bitmap.createBitmap throws for a
        // width or height of 0.
        if (w <= 0 || h <= 0) return;

        // The cached bitmap is reused until onBoundsChange clears it, so it is rebuilt only when
        // the size changes.
        Bitmap bmp = image;
        if (bmp == null) {
            bmp = fabriquer(w, h);
            image = bmp;
        }
        cv.drawBitmap(bmp, r.left, r.top, null);

        // Halo chaud en bas : ellipse radiale orangée.
        float cx = r.exactCenterX();
        // The glow is centred at 93% of the height, just below the end of the beam at 88%.
        float cy = r.top + h * 0.93f;
        float rayon = w * 0.30f;
        cv.save();
        // Scaling y by (h × 0.035) / rayon around the centre flattens the circle into an ellipse.
        // For example, w = 400 and h = 600 give a radius of 120, a vertical half-axis of 21 and a
        // factor of 0.175.
        cv.scale(1f, (h * 0.035f) / rayon, cx, cy);
        Paint p = peinture;
        // The shader depends on the bounds, so it is rebuilt on every draw instead of being
        // cached.
        p.setShader(new RadialGradient(cx, cy, rayon,
                new int[]{Color.argb(170, 255, 255, 255),
                        AccueilDessinsKt.avecAlpha(CouleursLogo.INSTANCE.getORANGE(), 110),
                        AccueilDessinsKt.avecAlpha(CouleursLogo.INSTANCE.getORANGE(), 0)},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        cv.drawCircle(cx, cy, rayon, p);
        cv.restore();
    }

    @Override
    public void setAlpha(int a) {}

    @Override
    public void setColorFilter(@Nullable ColorFilter cf) {}

    /**
     * The beam and the glow leave transparent areas, so the drawable reports itself as
     * translucent.
     */
    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public void onBoundsChange(@NonNull Rect bounds) {
        // Nouvelle taille, nouveau bitmap au prochain draw.
        image = null;
    }
}
