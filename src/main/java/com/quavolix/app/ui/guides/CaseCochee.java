/*
 * Custom view that paints a square checkbox scaled to its smaller side. Unchecked, it draws a
 * stroked rounded frame. Checked, it fills that frame with a diagonal gradient and strokes a white
 * tick. All paints, the rect and the path are created once and reused on every draw.
 */
package com.quavolix.app.ui.guides;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Case à cocher dessinée à la main : cadre arrondi vide, ou fond en dégradé
 * avec une coche quand elle est cochée.
 */
public final class CaseCochee extends View {

    private final Paint bord;
    private final Paint coche;
    private boolean cochee;
    private final Paint fond;
    private final RectF rect;
    private final Path trace;

    public CaseCochee(Context contexte) {
        super(contexte);

        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the rounded edges.
        Paint peinturer = new Paint(1);
        peinturer.setStyle(Paint.Style.STROKE);
        peinturer.setColor(-8616247);
        this.bord = peinturer;
        this.fond = new Paint(1);
        Paint peinturer2 = new Paint(1);
        peinturer2.setStyle(Paint.Style.STROKE);
        peinturer2.setColor(-1);
        peinturer2.setStrokeCap(Paint.Cap.ROUND);
        peinturer2.setStrokeJoin(Paint.Join.ROUND);
        this.coche = peinturer2;
        this.rect = new RectF();
        this.trace = new Path();
    }

    public final boolean getCochee() {
        return this.cochee;
    }

    /**
     * invalidate makes the new state appear on the next draw.
     */
    public final void setCochee(boolean cochee) {
        this.cochee = cochee;
        invalidate();
    }

    @Override
    public void onDraw(Canvas toile) {
        // Sizing uses the smaller side, anchored top-left. A 100×80 view gives i=80, a 7.2 margin,
        // a rect from 7.2 to 72.8 and a corner radius of 20.
        float i = Math.min(getWidth(), getHeight());
        float marge = 0.09f * i;
        this.rect.set(marge, marge, i - marge, i - marge);
        float r = i * 0.25f;
        if (this.cochee) {
            // The gradient runs from (0,0) to (i,i) and is rebuilt on each checked draw, so it
            // follows size changes.
            this.fond.setShader(new LinearGradient(0.0f, 0.0f, i, i, -757066, -10443270, Shader.TileMode.CLAMP));
            toile.drawRoundRect(this.rect, r, r, this.fond);
            this.coche.setStrokeWidth(i * 0.14f);
            this.trace.reset();
            // For i=100 the tick goes (24,52), then (43,70), then (78,32), with a 14-wide stroke.
            this.trace.moveTo(i * 0.24f, i * 0.52f);
            this.trace.lineTo(i * 0.43f, i * 0.7f);
            this.trace.lineTo(i * 0.78f, i * 0.32f);
            toile.drawPath(this.trace, this.coche);
            return;
        }
        // The frame's stroke width equals the margin.
        this.bord.setStrokeWidth(marge);
        toile.drawRoundRect(this.rect, r, r, this.bord);
    }
}
