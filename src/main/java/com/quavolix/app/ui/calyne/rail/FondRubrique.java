/*
 * Paints the background of one rail entry in a look fixed at construction. A chosen entry (choisi)
 * gets a soft dark drop shadow under a solid pill in the mode's pill color. An active entry
 * (actif) gets an accent-tinted glow under an accent pill with a sheen and a highlight stroke. Any
 * other entry draws nothing. ouvert chooses between a pill spanning the full bounds and a circle
 * centered in them.
 */
package com.quavolix.app.ui.calyne.rail;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class FondRubrique extends Drawable {

    private final boolean sombre;
    private final int accent;
    private final boolean actif;
    private final boolean choisi;
    private final boolean ouvert;
    private final Paint peinture;
    private final RectF forme;
    private final RectF couche;

    public FondRubrique(boolean sombre, int accent, boolean actif, boolean choisi, boolean ouvert) {
        this.sombre = sombre;
        this.accent = accent;
        this.actif = actif;
        this.choisi = choisi;
        this.ouvert = ouvert;
        this.peinture = new Paint(1);
        this.forme = new RectF();
        this.couche = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        int alpha;
        Rect zone = getBounds();
        if (zone.width() <= 0 || zone.height() <= 0) {
            return;
        }
        float hauteur = zone.height();
        // When open, the shape is the whole bounds. When closed, it is a centered square of the
        // shorter side, so the half-height radius below turns it into a circle.
        if (this.ouvert) {
            this.forme.set(zone.left, zone.top, zone.right, zone.bottom);
        } else {
            float cote = Math.min(zone.width(), zone.height());
            float centreX = zone.exactCenterX();
            float centreY = zone.exactCenterY();
            this.forme.set(centreX - (cote / 2.0f), centreY - (cote / 2.0f),
                    centreX + (cote / 2.0f), centreY + (cote / 2.0f));
        }
        float rayon = this.forme.height() / 2.0f;
        this.peinture.setStyle(Paint.Style.FILL);
        this.peinture.setShader(null);
        // choisi is checked first, so an entry that is both chosen and active shows only the
        // chosen look.
        if (this.choisi) {
            // Layers are drawn largest first and overlap, so the translucent black builds up
            // toward the pill. Each step grows the layer by 6% of the height and shifts it down by
            // 16% of the height. For a height of 40 the growth is 9.6, 7.2, 4.8 and 2.4, with a
            // 6.4 downward shift.
            for (int i = 4; i > 0; i--) {
                float expansion = hauteur * 0.06f * i;
                this.couche.set(this.forme.left - expansion, this.forme.top - expansion + (0.16f * hauteur),
                        this.forme.right + expansion, this.forme.bottom + expansion + (0.16f * hauteur));
                if (this.sombre) {
                    alpha = 22;
                } else {
                    alpha = 10;
                }
                this.peinture.setColor(Color.argb(alpha, 0, 0, 0));
                canvas.drawRoundRect(this.couche, rayon + expansion, rayon + expansion, this.peinture);
            }
            this.peinture.setColor(RegleRailCalyne.INSTANCE.piluleChoix(this.sombre));
            canvas.drawRoundRect(this.forme, rayon, rayon, this.peinture);
        } else if (this.actif) {
            // Three accent halos grow by 7% of the height per step and sit 12% lower. Their alpha
            // rises toward the pill: 18, 32 and then 46 for i2 = 3, 2, 1.
            for (int i2 = 3; i2 > 0; i2--) {
                float expansion2 = hauteur * 0.07f * i2;
                this.couche.set(this.forme.left - expansion2, this.forme.top - expansion2 + (0.12f * hauteur),
                        this.forme.right + expansion2, this.forme.bottom + expansion2 + (0.12f * hauteur));
                this.peinture.setColor(Color.argb(18 + ((3 - i2) * 14), Color.red(this.accent), Color.green(this.accent), Color.blue(this.accent)));
                canvas.drawRoundRect(this.couche, rayon + expansion2, rayon + expansion2, this.peinture);
            }
            this.peinture.setColor(this.accent);
            canvas.drawRoundRect(this.forme, rayon, rayon, this.peinture);
            // The white sheen covers only the upper half of the pill, because past centerY the
            // clamped end color is transparent.
            this.peinture.setShader(new LinearGradient(0.0f, this.forme.top, 0.0f, this.forme.centerY(),
                    Color.argb(71, 255, 255, 255), 0, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(this.forme, rayon, rayon, this.peinture);
            this.peinture.setStyle(Paint.Style.STROKE);
            this.peinture.setStrokeWidth(Math.max(1.0f, hauteur * 0.025f));
            this.peinture.setShader(new LinearGradient(0.0f, this.forme.top, 0.0f, this.forme.top + rayon,
                    Color.argb(120, 255, 255, 255), 0, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(this.forme, rayon, rayon, this.peinture);
            this.peinture.setShader(null);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        return -3;
    }
}
