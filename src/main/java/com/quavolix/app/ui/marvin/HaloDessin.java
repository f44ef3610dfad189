/*
 * Draws a circular glow in colour couleur, centred in the bounds, filling the largest circle they
 * hold. onBoundsChange builds the radial gradient once per size and stores it as the shader of
 * peinture. draw only paints that shader, and skips drawing when there is none.
 */
package com.quavolix.app.ui.marvin;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class HaloDessin extends Drawable {
    private final int couleur;
    private final int force;
    private final Paint peinture;

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    public HaloDessin(int couleur, int force) {
        this.couleur = couleur;
        this.force = force;
        Paint paint = new Paint(1);
        this.peinture = paint;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A null shader means the last bounds were empty, so nothing is drawn.
        if (bounds.width() > 0 && bounds.height() > 0 && this.peinture.getShader() != null) {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), ((float) Math.min(bounds.width(), bounds.height())) / 2.0f, this.peinture);
        }
    }

    @Override
    public void onBoundsChange(Rect rect) {
        if (rect.width() <= 0 || rect.height() <= 0) {
            this.peinture.setShader((Shader) null);
            return;
        }
        // The stops pass force, force/3 and 0 to avecAlpha at radii 0, 55% and 100%, so a force of
        // 90 gives 90, 30 and 0.
        this.peinture.setShader(new RadialGradient(rect.exactCenterX(), rect.exactCenterY(), ((float) Math.min(rect.width(), rect.height())) / 2.0f, new int[]{AccueilDessinsKt.avecAlpha(this.couleur, this.force), AccueilDessinsKt.avecAlpha(this.couleur, this.force / 3), AccueilDessinsKt.avecAlpha(this.couleur, 0)}, new float[]{0.0f, 0.55f, 1.0f}, Shader.TileMode.CLAMP));
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because the corners and edges are see-through.
        return -3;
    }
}
