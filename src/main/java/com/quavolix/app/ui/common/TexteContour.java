/*
 * Draws text outlined in one color and filled with the current text color, by laying out the text
 * itself and painting that layout twice. The outline only appears once setEpaisseurPx gives a
 * positive thickness; setContour picks its color.
 */
package com.quavolix.app.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * TextView à contour : un trait de couleur {@code contour} puis le remplissage
 * à la couleur courante du texte, sur une copie de la peinture de la vue.
 * Épaisseur nulle, texte vide ou largeur nulle : rendu normal.
 */
public final class TexteContour extends TextView {
    private float epaisseurPx = 0f;

    /**
     * Couleur du trait.
     */
    private int contour = Toon.INSTANCE.getENCRE();

    public TexteContour(Context ctx) {
        super(ctx);
    }

    public final int getContour() {
        return contour;
    }

    public final float getEpaisseurPx() {
        return epaisseurPx;
    }

    @Override
    public void onDraw(Canvas canvas) {
        CharSequence txt = getText();
        int innerW = getWidth() - getPaddingLeft() - getPaddingRight();
        // Any of these cases falls back to standard TextView drawing, which also avoids building a
        // layout with a width that is not positive.
        if (epaisseurPx <= 0f || txt == null || txt.length() == 0 || innerW <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Works on a copy, so switching it to stroke style does not change the paint the view
        // keeps for measuring and normal drawing.
        TextPaint tp = new TextPaint(getPaint());
        tp.setAntiAlias(true);
        StaticLayout.Builder b = StaticLayout.Builder.obtain(txt, 0, txt.length(), tp, innerW);
        int maxl = getMaxLines();
        // A value below 1 becomes 1, so the layout always has at least one line.
        b.setMaxLines(maxl >= 1 ? maxl : 1);
        b.setEllipsize(getEllipsize());
        Layout layout = b.build();
        canvas.save();
        // The layout draws from (0, 0), so the canvas is shifted by the padding to place the text
        // inside it.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        tp.setStyle(Paint.Style.STROKE);
        tp.setStrokeWidth(epaisseurPx);
        tp.setStrokeJoin(Paint.Join.ROUND);
        tp.setColor(contour);
        layout.draw(canvas);
        tp.setStyle(Paint.Style.FILL);
        tp.setColor(getCurrentTextColor());
        // Fill is drawn second so it covers the inner half of the stroke, leaving the outline
        // visible only around the glyphs.
        layout.draw(canvas);
        canvas.restore();
    }

    public final void setContour(int contour) {
        this.contour = contour;
    }

    public final void setEpaisseurPx(float epaisseurPx) {
        this.epaisseurPx = epaisseurPx;
    }
}
