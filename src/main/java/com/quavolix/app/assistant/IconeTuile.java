/*
 * Draws a stroked line icon chosen by the sauvegarde flag. When true, it is an open circle with a
 * corner hook and two inner lines; otherwise it is a page with a folded corner and two text lines.
 * The shapes use a 24 x 24 grid that is scaled into the shorter side of the view, leaving a 19%
 * margin. Offsets are measured from the top-left corner, so on a non-square view the icon sits at
 * the start of the longer axis.
 */
package com.quavolix.app.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class IconeTuile extends View {
    private final boolean sauvegarde;
    private final Paint trait;
    private final Path chemin;
    private final RectF arc;

    public IconeTuile(Context context, boolean sauvegarde) {
        super(context);
        this.sauvegarde = sauvegarde;
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-2037761);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        trait = paint;
        chemin = new Path();
        arc = new RectF(4.0F, 4.0F, 20.0F, 20.0F);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Example: a 100 x 80 view gives a side of 80 and a margin of 15.2. The scale is (80 -
        // 30.4) / 24, about 2.07, so the stroke of 2 grid units is about 4.1 px.
        float cote = Math.min(getWidth(), getHeight());
        float marge = 0.19F * cote;
        // Les tracés sont dessinés dans une grille de 24 x 24
        float echelle = (cote - 2.0F * marge) / 24.0F;
        // save and restore keep the translate and scale from affecting any later drawing on this
        // canvas.
        canvas.save();
        canvas.translate(marge, marge);
        canvas.scale(echelle, echelle);
        trait.setStrokeWidth(2.0F);
        this.chemin.reset();
        boolean sauvegarde = this.sauvegarde;
        Path chemin = this.chemin;
        if (sauvegarde) {
            // The arc starts at 180 degrees and sweeps 309 degrees counter-clockwise, leaving a
            // gap. It is drawn at once and the path is cleared before the lines are added.
            chemin.addArc(arc, 180.0F, -309.0F);
            canvas.drawPath(this.chemin, trait);
            this.chemin.reset();
            this.chemin.moveTo(4.0F, 4.0F);
            this.chemin.lineTo(4.0F, 8.0F);
            this.chemin.lineTo(8.0F, 8.0F);
            this.chemin.moveTo(12.0F, 8.0F);
            this.chemin.lineTo(12.0F, 12.0F);
            this.chemin.lineTo(15.0F, 14.0F);
        } else {
            chemin.moveTo(6.0F, 3.0F);
            this.chemin.lineTo(14.0F, 3.0F);
            this.chemin.lineTo(18.0F, 7.0F);
            this.chemin.lineTo(18.0F, 21.0F);
            this.chemin.lineTo(6.0F, 21.0F);
            this.chemin.close();
            this.chemin.moveTo(14.0F, 3.0F);
            this.chemin.lineTo(14.0F, 7.0F);
            this.chemin.lineTo(18.0F, 7.0F);
            this.chemin.moveTo(9.0F, 12.0F);
            this.chemin.lineTo(15.0F, 12.0F);
            this.chemin.moveTo(9.0F, 16.0F);
            this.chemin.lineTo(15.0F, 16.0F);
        }
        canvas.drawPath(this.chemin, trait);
        canvas.restore();
    }
}
