/*
 * Draws the indicator for one search step. A finished step (FINIE) shows a green disk with a
 * check, a running step (EN_COURS) shows a spinning accent arc over a pale ring, and a waiting
 * step (ATTENTE) shows a dim grey ring. Setting the step also recolors an optional linked label,
 * dimming it while the step waits. Colors come from the shared Teintes. The spinner keeps itself
 * animated by asking for another frame on each draw, for as long as the step stays EN_COURS.
 */
package com.quavolix.app.ui.recherche;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import unnamed.ErreurImpossible;

public final class PointEtape extends View {

    private final Teintes teintes;
    private final int vert;
    private final Paint paint;
    private final RectF rect;
    private final long origine;
    private RegleEtatRecherche.Etape etape;
    /**
     * The label tied to this dot; assigning it does not recolor it, which happens only on the next
     * setEtape.
     */
    private TextView nom;

    public final RegleEtatRecherche.Etape getEtape() {
        return etape;
    }

    public final void setEtape(final RegleEtatRecherche.Etape value) {
        etape = value;
        TextView n = nom;
        if (n != null) {
            // Waiting steps get the grey at alpha 140 of 255; started or finished steps get the
            // normal text color.
            n.setTextColor(etape == RegleEtatRecherche.Etape.ATTENTE
                ? Color.argb(140, Color.red(teintes.getGris()), Color.green(teintes.getGris()), Color.blue(teintes.getGris()))
                : teintes.getTexte());
        }
        invalidate();
    }

    public final TextView getNom() {
        return nom;
    }

    public final void setNom(final TextView value) {
        nom = value;
    }

    public PointEtape(final Context contexte, final Teintes teintes) {
        super(contexte);
        this.teintes = teintes;
        etape = RegleEtatRecherche.Etape.ATTENTE;
        vert = Color.rgb(34, 197, 94);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        paint = p;
        rect = new RectF();
        origine = SystemClock.uptimeMillis();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final float l = (float) getWidth();
        final float h = (float) getHeight();
        // The inset is 12% of the width on all four sides and doubles as the stroke width, so a 40
        // px dot is inset by 4.8 px.
        final float bord = l * 0.12F;
        rect.set(bord, bord, l - bord, h - bord);
        switch (etape) {
            case FINIE:
                // Pastille verte avec coche blanche
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(vert);
                canvas.drawOval(rect, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(bord);
                paint.setColor(Color.WHITE);
                // The two segments of the check meet at the point 45% across and 67% down, forming
                // the tick.
                canvas.drawLine(l * 0.30F, h * 0.52F, l * 0.45F, h * 0.67F, paint);
                canvas.drawLine(l * 0.45F, h * 0.67F, l * 0.72F, h * 0.36F, paint);
                break;
            case EN_COURS:
                // Anneau pâle et arc tournant, un tour toutes les 900 ms
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(bord);
                paint.setColor(Color.argb(60, Color.red(teintes.getAccent()), Color.green(teintes.getAccent()), Color.blue(teintes.getAccent())));
                canvas.drawOval(rect, paint);
                paint.setColor(teintes.getAccent());
                // The start angle turns with the clock: 450 ms into a cycle gives 180 degrees, and
                // the arc always spans 100 degrees.
                canvas.drawArc(rect, ((SystemClock.uptimeMillis() - origine) % 900L) * 360.0F / 900.0F, 100.0F, false, paint);
                // Requesting the next frame here keeps the spin going; leaving EN_COURS ends it,
                // because the other branches never request one.
                postInvalidateOnAnimation();
                break;
            case ATTENTE:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(l * 0.10F);
                paint.setColor(Color.argb(120, Color.red(teintes.getGris()), Color.green(teintes.getGris()), Color.blue(teintes.getGris())));
                canvas.drawOval(rect, paint);
                break;
            default:
                ErreurImpossible.throwNoBranch();
                break;
        }
    }
}
