/*
 * Paints a page background: a solid colour plus two radial glows of the accent colour, one off the
 * top-right corner and a weaker one below the bottom centre. The image is painted into a bitmap at
 * half size, cached, and stretched with filtering to the bounds on each draw. `onBoundsChange`
 * drops the cache so the next draw rebuilds it at the new size. `Companion.page` builds one from
 * the theme colours, with a stronger glow in dark mode.
 */
package com.quavolix.app.ui.looping.commun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.marvin.MarvinCouleurs;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.MathUtils;

/**
 * <b>FondLooping</b> – le fond des pages : une couleur unie et deux reflets radiaux de la
 * teinte d'accent.
 *
 * <p>L'image est <b>peinte une seule fois, en basse résolution (÷ {@link #ECHELLE}), puis mise
 * en cache</b> ; elle est agrandie avec filtrage au dessin et recalculée quand les limites
 * changent.</p>
 */
public final class FondLooping extends Drawable {

    /**
     * Divisor for the bitmap size: bounds of 1920×1080 give a 960×540 bitmap, a quarter of the
     * pixels.
     */
    private static final int ECHELLE = 2;

    private final int fond;
    private final int accent;
    /**
     * Alpha of the first glow; the second uses three quarters of it.
     */
    private final int force;
    /**
     * Bitmap filtering smooths the half-resolution image when it is stretched back to full size.
     */
    private final Paint adoucie;

    /**
     * Null until the first draw with non-empty bounds, and again after each bounds change.
     */
    @Nullable private Bitmap image;

    public FondLooping(@ColorInt int fond, @ColorInt int accent, int force) {
        this.fond = fond;
        this.accent = accent;
        this.force = force;
        this.adoucie = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    /** Peint le fond une fois, à la taille de la vue ÷ {@link #ECHELLE}. */
    @NonNull private Bitmap fabriquer(int largeur, int hauteur) {
        // The floor of 1 prevents a zero-sized bitmap when a side is smaller than `ECHELLE`, e.g.
        // a width of 1 gives 0 and is raised to 1.
        int l = Math.max(1, largeur / ECHELLE);
        int h = Math.max(1, hauteur / ECHELLE);
        Bitmap bitmap = Bitmap.createBitmap(l, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect box = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawColor(fond);
        // With a 960×540 box the centre is (864, -64.8) and the radius 595.2, just beyond the
        // top-right corner.
        reflet(canvas, paint, box, box.right - box.width() * 0.10f,
                box.top - box.height() * 0.12f, box.width() * 0.62f, force);
        // With the same box the centre is (480, 594) and the radius 460.8. Integer division gives
        // alpha 71 for force 95 and 45 for force 60.
        reflet(canvas, paint, box, box.width() * 0.50f,
                box.bottom + box.height() * 0.10f, box.width() * 0.48f, (force * 3) / 4);
        return bitmap;
    }

    /** Dégradé radial de la teinte d'accent vers le transparent. */
    private void reflet(@NonNull Canvas canvas, @NonNull Paint paint,
                        @NonNull Rect box, float cx, float cy, float rayon, int alpha) {
        // The alpha is passed through `MathUtils.clamp` with 0 and 255, and the accent's RGB is
        // reused at that alpha.
        int couleur = Color.argb(MathUtils.clamp(alpha, 0, 255),
                Color.red(accent), Color.green(accent), Color.blue(accent));
        // The gradient fades to the same RGB at alpha 0; `CLAMP` keeps it transparent beyond the
        // radius, so drawing over the whole box only tints the circle.
        paint.setShader(new RadialGradient(cx, cy, rayon,
                new int[] { couleur, Color.argb(0, Color.red(accent),
                        Color.green(accent), Color.blue(accent)) },
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(box, paint);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect limites = getBounds();
        // Empty bounds get the plain colour and no bitmap is built.
        if (limites.width() <= 0 || limites.height() <= 0) {
            canvas.drawColor(fond);
            return;
        }
        Bitmap image = this.image;
        if (image == null) {
            image = fabriquer(limites.width(), limites.height());
            this.image = image;
        }
        // A null source rect stretches the whole bitmap over the bounds through the filtering
        // paint.
        canvas.drawBitmap(image, null, limites, adoucie);
    }

    /**
     * Only the cache is dropped; the rebuild waits for the next `draw`.
     */
    @Override public void onBoundsChange(@NonNull Rect limites) { image = null; }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }

    @NonNull
    public static final Companion Companion = new Companion(null);

    /** Voir {@link Companion#page}. */
    public static Drawable page(@NonNull Context context) {
        return Companion.page(context);
    }

    public static final class Companion {
        private Companion() {
        }

        @NonNull
        public final Drawable page(@NonNull Context context) {
            // The glow strength is 95 in dark theme and 60 otherwise.
            return new FondLooping(MarvinCouleurs.INSTANCE.getFond(), MarvinCouleurs.INSTANCE.accent(context), AppTheme.INSTANCE.getDark() ? 95 : 60);
        }

        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }
    }
}
