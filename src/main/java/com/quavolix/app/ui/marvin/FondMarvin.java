/*
 * Paints a full-bounds background of colour fond with two radial glows of colour accent, one from
 * above the top-left and one from below the bottom-right. draw builds that picture once into a
 * half-resolution bitmap through fabriquer, which calls reflet for each glow, and caches it in
 * image. draw then stretches the cached bitmap over the bounds. onBoundsChange clears the cache so
 * the next draw rebuilds it at the new size.
 */
package com.quavolix.app.ui.marvin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import unnamed.MathUtils;

public final class FondMarvin extends Drawable {
    @Deprecated
    public static final int ECHELLE = 2;
    private static final Companion Companion = new Companion();
    private final int accent;
    private final Paint adoucie;
    private final int fond;
    private Bitmap image;
    private final int force;

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    public FondMarvin(int fond, int accent, int force) {
        this.fond = fond;
        this.accent = accent;
        this.force = force;
        // Flag 2 is Paint.FILTER_BITMAP_FLAG, which smooths the half-size bitmap when draw
        // stretches it.
        Paint paint = new Paint(2);
        this.adoucie = paint;
    }

    // Renders the background at a reduced resolution; it is scaled up with filtering when drawn.
    private final Bitmap fabriquer(int largeur, int hauteur) {
        // Each side is halved and floored at one pixel, so 1920x1080 gives 960x540, and a width of
        // 1 gives 0, which becomes 1.
        int i3 = largeur / ECHELLE;
        if (i3 < 1) {
            i3 = 1;
        }
        int i4 = hauteur / ECHELLE;
        if (i4 < 1) {
            i4 = 1;
        }
        Bitmap createBitmap = Bitmap.createBitmap(i3, i4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        Rect rect = new Rect(0, 0, createBitmap.getWidth(), createBitmap.getHeight());
        Paint paint = new Paint(1);
        canvas.drawColor(this.fond);
        // The first glow is centred 12% of the width in from the left and 10% of the height above
        // the top, with a radius of 75% of the width, at full force.
        reflet(canvas, paint, rect, ((float) rect.left) + (((float) rect.width()) * 0.12f), ((float) rect.top) - (((float) rect.height()) * 0.1f), ((float) rect.width()) * 0.75f, this.force);
        // The second glow sits just past the bottom-right corner, with a 55% radius and two-thirds
        // of force, so a force of 90 gives an alpha of 60.
        reflet(canvas, paint, rect, ((float) rect.right) - (((float) rect.width()) * 0.05f), ((float) rect.bottom) + (((float) rect.height()) * 0.15f), ((float) rect.width()) * 0.55f, (this.force * 2) / 3);
        return createBitmap;
    }

    private final void reflet(Canvas canvas, Paint paint, Rect rect, float x, float y, float rayon, int alpha) {
        // Alpha is clamped to 0..255 before use, and the gradient runs from accent at that alpha
        // to fully transparent accent, so the drawn rectangle changes pixels only inside the
        // circle.
        paint.setShader(new RadialGradient(x, y, rayon, new int[]{Color.argb(MathUtils.clamp(alpha, 0, 255), Color.red(this.accent), Color.green(this.accent), Color.blue(this.accent)), Color.argb(0, Color.red(this.accent), Color.green(this.accent), Color.blue(this.accent))}, (float[]) null, Shader.TileMode.CLAMP));
        canvas.drawRect(rect, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap;
        Rect bounds = getBounds();
        // With empty bounds no bitmap is built, which keeps fabriquer from receiving a zero size.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            canvas.drawColor(this.fond);
            return;
        }
        Bitmap bitmap2 = this.image;
        if (bitmap2 == null) {
            bitmap = fabriquer(bounds.width(), bounds.height());
            this.image = bitmap;
        } else {
            bitmap = bitmap2;
        }
        // A null source rectangle takes the whole bitmap, scaled into bounds.
        canvas.drawBitmap(bitmap, (Rect) null, bounds, this.adoucie);
    }

    @Override
    public void onBoundsChange(Rect rect) {
        this.image = null;
    }

    @Override
    public int getOpacity() {
        // -1 is PixelFormat.OPAQUE.
        return -1;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
