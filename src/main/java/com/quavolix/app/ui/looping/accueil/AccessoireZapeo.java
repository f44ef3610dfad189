/*
 * A decorative view, kept out of focus and accessibility, that paints one of three fixed
 * pictograms chosen once by its Sorte. onDraw fits a centred square of side min(width, height) and
 * scales it so the three drawing routines can work in a 100×100 box. clap, horloge and pile share
 * one fill Paint, one stroke Paint, a RectF and a Path. Each routine resets colour, stroke width
 * and the path before use, so nothing is allocated while drawing.
 */
package com.quavolix.app.ui.looping.accueil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;

//   Chaque accessoire est tracé à la main (Canvas) dans un cadre 100×100 ;
//   échelle uniforme préservée. Les couleurs étant fixes, on dessine
//   à blanc avec un trait d'encre.
@SuppressLint("ViewConstructor")
public final class AccessoireZapeo extends View {

    private static final Companion Companion = new Companion();
    /**
     * Dark ink used for the clap body, the dial outline and hands, the card outlines and the play
     * triangle.
     */
    private static final int NUIT = Color.rgb(30, 27, 75);

    private final Sorte sorte;
    private final Paint plein;
    private final Paint trait;
    private final RectF r;
    private final Path chemin;

    public AccessoireZapeo(@NonNull Context context, @NonNull Sorte sorte) {
        super(context);
        this.sorte = sorte;
        plein = new Paint(Paint.ANTI_ALIAS_FLAG);
        trait = new Paint(Paint.ANTI_ALIAS_FLAG);
        trait.setStyle(Paint.Style.STROKE);
        trait.setStrokeCap(Paint.Cap.ROUND);
        trait.setStrokeJoin(Paint.Join.ROUND);
        r = new RectF();
        chemin = new Path();
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    // CLAPPERBOARD à bandes obliques
    private void clap(@NonNull Canvas canvas) {
        // planche du bas
        plein.setColor(NUIT);
        r.set(12f, 42f, 88f, 88f);
        canvas.drawRoundRect(r, 6f, 6f, plein);
        // barre inclinée et ses bandes blanches obliques
        canvas.save();
        // Tilts the top bar by 16° around its left end, (14, 38). The save/restore pair keeps this
        // rotation off the bottom stripes drawn after it.
        canvas.rotate(-16f, 14f, 38f);
        r.set(12f, 26f, 88f, 40f);
        canvas.drawRoundRect(r, 3f, 3f, plein);
        plein.setColor(Color.WHITE);
        for (int i = 0; i < 4; i++) {
            chemin.reset();
            // For i = 0..3 the stripes start at 18, 36, 54 and 72. Each parallelogram spans x−6 to
            // x+9, so the last one reaches 81, inside the bar's right edge at 88.
            float x = 12f + 6f + i * 18f;
            chemin.moveTo(x, 26f);
            chemin.lineTo(x + 9f, 26f);
            chemin.lineTo(x + 3f, 40f);
            chemin.lineTo(x - 6f, 40f);
            chemin.close();
            canvas.drawPath(chemin, plein);
        }
        canvas.restore();
        // bandes du bas (blanches aussi, sur la planche)
        plein.setColor(Color.WHITE);
        for (int i = 0; i < 4; i++) {
            chemin.reset();
            float x = 12f + 6f + i * 18f;
            chemin.moveTo(x, 42f);
            chemin.lineTo(x + 9f, 42f);
            chemin.lineTo(x + 3f, 52f);
            chemin.lineTo(x - 6f, 52f);
            chemin.close();
            canvas.drawPath(chemin, plein);
        }
        // lignes d'écriture
        trait.setColor(Color.WHITE);
        trait.setStrokeWidth(3f);
        canvas.drawLine(22f, 66f, 60f, 66f, trait);
        canvas.drawLine(22f, 76f, 48f, 76f, trait);
    }

    // HORLOGE entourée d'une flèche circulaire
    private void horloge(@NonNull Canvas canvas) {
        // cadran
        plein.setColor(Color.WHITE);
        canvas.drawCircle(50f, 52f, 30f, plein);
        trait.setColor(NUIT);
        trait.setStrokeWidth(3f);
        canvas.drawCircle(50f, 52f, 30f, trait);
        // aiguilles
        trait.setStrokeWidth(4f);
        canvas.drawLine(50f, 52f, 50f, 34f, trait);
        canvas.drawLine(50f, 52f, 38f, 60f, trait);
        // arc de la flèche
        trait.setColor(Color.WHITE);
        trait.setStrokeWidth(5f);
        r.set(10f, 12f, 90f, 92f);
        // A negative sweep runs counter-clockwise, from 200° (left of centre, near (12, 38)) to
        // −50°. The arrowhead below sits at that starting end.
        canvas.drawArc(r, 200f, -250f, false, trait);
        // pointe de la flèche
        plein.setColor(Color.WHITE);
        chemin.reset();
        chemin.moveTo(4f, 30f); chemin.lineTo(22f, 30f); chemin.lineTo(10f, 44f); chemin.close();
        canvas.drawPath(chemin, plein);
    }

    // PILE de cartes
    private void pile(@NonNull Canvas canvas) {
        // cartes décalées, de l'arrière vers l'avant
        for (int i = 2; i >= 0; i--) {
            // The cards are drawn from back to front, so d takes the values 18, 9, then 0. Each
            // card is shifted 9 right and 9 up from the one in front. The back cards get alpha 130
            // and 180, and the front card is opaque.
            float d = i * 9f;
            plein.setColor(i == 0 ? Color.WHITE : Color.argb(230 - i * 50, 255, 255, 255));
            // Worked example: for i = 2 the card is (32, 12, 96, 60), and for i = 0 it is (14, 30,
            // 78, 78).
            r.set(14f + d, 30f - d, 86f - 8f + d, 78f - d);
            canvas.drawRoundRect(r, 7f, 7f, plein);
            trait.setColor(NUIT);
            trait.setStrokeWidth(2.5f);
            canvas.drawRoundRect(r, 7f, 7f, trait);
        }
        // triangle de lecture
        plein.setColor(NUIT);
        chemin.reset(); chemin.moveTo(38f, 44f); chemin.lineTo(58f, 54f);
        chemin.lineTo(38f, 64f); chemin.close();
        canvas.drawPath(chemin, plein);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        // Example: a 200×120 view gives s = 120, a translation of (40, 0) and a scale of 1.2. A
        // zero-sized view draws nothing.
        float s = Math.min(getWidth(), getHeight());
        if (s <= 0f) return;
        canvas.save();
        canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
        canvas.scale(s / 100f, s / 100f);
        // The switch has no default case, because it covers every Sorte value.
        switch (sorte) {
            case CLAP: clap(canvas); break;
            case HORLOGE: horloge(canvas); break;
            case PILE: pile(canvas); break;
        }
        canvas.restore();
    }

    /**
     * getNUIT gives other code access to the ink colour. The only instance is the private static
     * field.
     */
    public static final class Companion {
        private Companion() {}

        public int getNUIT() {
            return NUIT;
        }
    }

    public enum Sorte { CLAP, PILE, HORLOGE }
}
