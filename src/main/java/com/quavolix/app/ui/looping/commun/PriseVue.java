/*
 * Draws a plug glyph centred in the view and sized from its smaller side. The only state is
 * allumee: it switches the colours and adds a halo behind the body. One Paint is reused for every
 * shape, so each step sets the style, colour and alpha again before it draws.
 */
package com.quavolix.app.ui.looping.commun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.quavolix.app.ui.looping.StyleLooping;

/**
 * La prise vue de face : un carré arrondi avec deux embases, entouré d'un halo
 * à la couleur d'accent quand elle est allumée.
 */
public final class PriseVue extends View {
    private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accent = StyleLooping.INSTANCE.accent(getContext());
    private final RectF boite = new RectF();

    private boolean allumee;

    public PriseVue(Context context) {
        super(context);
        // The glyph never takes focus or clicks and is hidden from accessibility services, so
        // D-pad navigation passes over it.
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public boolean getAllumee() {
        return allumee;
    }

    public void setAllumee(boolean allumee) {
        // Setting the same value again skips a needless redraw.
        if (this.allumee == allumee) return;
        this.allumee = allumee;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float largeur = getWidth();
        float hauteur = getHeight();
        // Before layout the size is zero, and nothing is drawn then.
        if (largeur <= 0 || hauteur <= 0) return;

        // Carré (côté = 0,62 × la plus petite dimension), centré.
        float cote = Math.min(largeur, hauteur) * 0.62f;
        float cx = largeur / 2f;
        float cy = hauteur / 2f;

        peinture.setStyle(Paint.Style.FILL);
        if (allumee) {
            // Halo : cercles concentriques, les plus grands étant les plus transparents.
            for (int halo = 3; halo > 0; halo--) {
                // setColor also resets alpha from the accent colour, so setAlpha must come after
                // it. As halo goes 3, 2, 1, the alphas are 30, 56 and 82 and the radii are 1.06,
                // 0.89 and 0.72 times cote, so the widest and faintest ring is drawn first.
                peinture.setColor(accent);
                peinture.setAlpha(30 + (3 - halo) * 26);
                float rayon = cote * (0.55f + 0.17f * halo);
                canvas.drawCircle(cx, cy, rayon, peinture);
            }
        }

        // Corps (carré arrondi).
        boite.set(cx - cote / 2f, cy - cote / 2f, cx + cote / 2f, cy + cote / 2f);
        peinture.setColor(allumee ? Color.WHITE : Color.rgb(203, 213, 225));
        peinture.setAlpha(255);
        canvas.drawRoundRect(boite, cote * 0.28f, cote * 0.28f, peinture);
        peinture.setStyle(Paint.Style.STROKE);
        // The border is 9% of the side but never thinner than 1 px; for example, cote 8 gives
        // 0.72, which is raised to 1.
        peinture.setStrokeWidth(Math.max(1f, cote * 0.09f));
        peinture.setColor(allumee ? accent : Color.rgb(100, 116, 139));
        canvas.drawRoundRect(boite, cote * 0.28f, cote * 0.28f, peinture);
        // The style goes back to FILL so the sockets come out as solid discs rather than rings.
        peinture.setStyle(Paint.Style.FILL);

        // Deux embases.
        peinture.setColor(allumee ? accent : Color.rgb(51, 65, 85));
        float baseY = cy;
        // The sockets sit 0.20 cote either side of the centre with radius 0.11 cote, so both stay
        // inside the body.
        canvas.drawCircle(cx - cote * 0.20f, baseY, cote * 0.11f, peinture);
        canvas.drawCircle(cx + cote * 0.20f, baseY, cote * 0.11f, peinture);
    }
}
