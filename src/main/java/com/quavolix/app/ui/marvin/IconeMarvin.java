/*
 * Draws a fixed set of line icons on a canvas, scaled to the largest square that fits inside the
 * view and centred in it. A view is built with one Forme and a colour, and onDraw picks the
 * drawing with a switch on that Forme. Every case uses a single Paint, Path and RectF held as
 * fields and reused on each pass. Coordinates are written as fractions of the square's side and
 * turned into pixels by px and py, so each icon scales with the view. setCouleur triggers a
 * redraw, but the shape is fixed at construction.
 */
package com.quavolix.app.ui.marvin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

/** Dessine les icônes Marvin directement sur le canvas, au trait. */
public final class IconeMarvin extends View {

    /**
     * Each value maps to exactly one case in onDraw; REVOIR and HISTORIQUE share a drawing, as do
     * ETOILE and ETOILE_PLEINE, and CHEVRON_HAUT and CHEVRON_BAS.
     */
    public enum Forme {
        TV, LECTURE, FILM, REVOIR, GUIDE, SERIES, REGLAGES, RECHERCHE, ETOILE, ETOILE_PLEINE,
        HISTORIQUE, MESSAGES, CRAYON, CROIX, CALENDRIER, MICRO, CHEVRON_HAUT, CHEVRON_BAS,
        TELECOMMANDE, RECULER, FLECHE_HAUT, DEBUT, EGALISEUR, INFO, VOIX, LANGUE
    }

    /**
     * Final with no setter, so a view shows the same shape for its whole life.
     */
    private final Forme forme;
    /**
     * Shared by every case; cases that switch it to FILL either restore STROKE themselves or rely
     * on onDraw resetting it at the start of the next pass.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws, so every case that uses it calls reset() first to drop the previous
     * pass's segments.
     */
    private final Path chemin = new Path();
    /**
     * Reused RectF for rounded rectangles, arcs and ovals; each case overwrites it with set()
     * before drawing.
     */
    private final RectF bounds = new RectF();
    /**
     * Not final so setCouleur can change it; applied to the paint at the start of each onDraw.
     */
    private int couleur;

    public IconeMarvin(Context context, Forme forme, int couleur) {
        super(context);
        this.forme = forme;
        this.couleur = couleur;
        // Round caps and joins give the line icons rounded ends and corners; only the style is set
        // again in onDraw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public int getCouleur() { return couleur; }

    /**
     * invalidate() schedules a new onDraw, which is where the new colour actually reaches the
     * paint.
     */
    public void setCouleur(int c) { couleur = c; invalidate(); }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(); int h = getHeight();
        // Side of the drawing square, the shorter view dimension, so the icon never stretches.
        float s = Math.min(w, h);
        // Centres the square: for a 200x100 view, s = 100, ox = 50 and oy = 0, so the icon sits in
        // the middle 100 pixels horizontally.
        float ox = (w - s) / 2f, oy = (h - s) / 2f;
        paint.setColor(couleur);
        // Line thickness scales with the icon: at s = 100 the stroke is 8.5 pixels wide.
        paint.setStrokeWidth(s * 0.085f);
        // Needed because LECTURE, RECULER and DEBUT leave the shared paint in FILL; without this
        // reset the next pass would fill outlines.
        paint.setStyle(Paint.Style.STROKE);
        switch (forme) {
            case TV -> {
                bounds.set(px(ox, s, .10f), py(oy, s, .28f), px(ox, s, .90f), py(oy, s, .82f));
                canvas.drawRoundRect(bounds, s * 0.08f, s * 0.08f, paint);
                canvas.drawLine(px(ox, s, .36f), py(oy, s, .10f), px(ox, s, .50f), py(oy, s, .26f), paint);
                canvas.drawLine(px(ox, s, .64f), py(oy, s, .10f), px(ox, s, .50f), py(oy, s, .26f), paint);
                canvas.drawLine(px(ox, s, .34f), py(oy, s, .94f), px(ox, s, .66f), py(oy, s, .94f), paint);
            }
            case LECTURE -> {
                // A filled triangle pointing right, its tip at x = .86 halfway down.
                paint.setStyle(Paint.Style.FILL);
                chemin.reset();
                chemin.moveTo(px(ox, s, .28f), py(oy, s, .16f));
                chemin.lineTo(px(ox, s, .86f), py(oy, s, .50f));
                chemin.lineTo(px(ox, s, .28f), py(oy, s, .84f));
                chemin.close();
                canvas.drawPath(chemin, paint);
            }
            case FILM -> {
                bounds.set(px(ox, s, .14f), py(oy, s, .12f), px(ox, s, .86f), py(oy, s, .88f));
                canvas.drawRoundRect(bounds, s * 0.08f, s * 0.08f, paint);
                canvas.drawLine(px(ox, s, .32f), py(oy, s, .12f), px(ox, s, .32f), py(oy, s, .88f), paint);
                canvas.drawLine(px(ox, s, .68f), py(oy, s, .12f), px(ox, s, .68f), py(oy, s, .88f), paint);
                canvas.drawLine(px(ox, s, .14f), py(oy, s, .50f), px(ox, s, .32f), py(oy, s, .50f), paint);
                canvas.drawLine(px(ox, s, .68f), py(oy, s, .50f), px(ox, s, .86f), py(oy, s, .50f), paint);
            }
            case REVOIR, HISTORIQUE -> {
                bounds.set(px(ox, s, .14f), py(oy, s, .14f), px(ox, s, .86f), py(oy, s, .86f));
                // Android measures arc angles clockwise from the 3 o'clock direction; starting at
                // 200° and sweeping 300° ends at 140°, leaving a 60° gap on the left side of the
                // circle.
                canvas.drawArc(bounds, 200f, 300f, false, paint);
                chemin.reset();
                // Open three-point arrowhead placed at the arc's left end near 200°; the path is
                // not closed, so only two strokes show.
                chemin.moveTo(px(ox, s, .12f), py(oy, s, .22f));
                chemin.lineTo(px(ox, s, .15f), py(oy, s, .42f));
                chemin.lineTo(px(ox, s, .34f), py(oy, s, .38f));
                canvas.drawPath(chemin, paint);
                // Clock hands: one up from the centre, then a shorter one down and to the right
                // from the same point.
                canvas.drawLine(px(ox, s, .50f), py(oy, s, .32f), px(ox, s, .50f), py(oy, s, .52f), paint);
                canvas.drawLine(px(ox, s, .50f), py(oy, s, .52f), px(ox, s, .64f), py(oy, s, .62f), paint);
            }
            case GUIDE -> {
                bounds.set(px(ox, s, .12f), py(oy, s, .16f), px(ox, s, .88f), py(oy, s, .84f));
                canvas.drawRoundRect(bounds, s * 0.08f, s * 0.08f, paint);
                canvas.drawLine(px(ox, s, .12f), py(oy, s, .40f), px(ox, s, .88f), py(oy, s, .40f), paint);
                canvas.drawLine(px(ox, s, .40f), py(oy, s, .16f), px(ox, s, .40f), py(oy, s, .84f), paint);
            }
            case SERIES -> {
                bounds.set(px(ox, s, .12f), py(oy, s, .30f), px(ox, s, .88f), py(oy, s, .86f));
                canvas.drawRoundRect(bounds, s * 0.08f, s * 0.08f, paint);
                canvas.drawLine(px(ox, s, .24f), py(oy, s, .16f), px(ox, s, .76f), py(oy, s, .16f), paint);
            }
            case REGLAGES -> {
                canvas.drawCircle(px(ox, s, .50f), py(oy, s, .50f), s * 0.14f, paint);
                // Eight ticks at 45° steps around the small circle; for i = 0 the tick runs from
                // (.77, .50) to (.88, .50).
                for (int i = 0; i < 8; i++) {
                    double a = Math.toRadians(i * 45);
                    canvas.drawLine(px(ox, s, .5f + (float) Math.cos(a) * .27f), py(oy, s, .5f + (float) Math.sin(a) * .27f),
                            px(ox, s, .5f + (float) Math.cos(a) * .38f), py(oy, s, .5f + (float) Math.sin(a) * .38f), paint);
                }
            }
            case RECHERCHE -> {
                canvas.drawCircle(px(ox, s, .43f), py(oy, s, .43f), s * 0.26f, paint);
                canvas.drawLine(px(ox, s, .62f), py(oy, s, .62f), px(ox, s, .86f), py(oy, s, .86f), paint);
            }
            case ETOILE, ETOILE_PLEINE -> {
                // FILL_AND_STROKE rather than FILL, so the filled star keeps the same rounded
                // outline thickness as the hollow one.
                if (forme == Forme.ETOILE_PLEINE) paint.setStyle(Paint.Style.FILL_AND_STROKE);
                chemin.reset();
                // Ten points alternating between outer radius .42 and inner radius .18, 36° apart,
                // starting straight up at -90° because the y axis points down.
                for (int i = 0; i < 10; i++) {
                    float r = i % 2 == 0 ? .42f : .18f;
                    double a = Math.toRadians(-90 + i * 36);
                    // Centre y is .54, not .50: the top point lands at .54 - .42 = .12 and the two
                    // lower points at about .54 + .34 = .88, so the star is balanced vertically.
                    float x = px(ox, s, .5f + (float) Math.cos(a) * r), y = py(oy, s, .54f + (float) Math.sin(a) * r);
                    if (i == 0) chemin.moveTo(x, y); else chemin.lineTo(x, y);
                }
                chemin.close();
                canvas.drawPath(chemin, paint);
            }
            case MESSAGES -> {
                bounds.set(px(ox, s, .12f), py(oy, s, .18f), px(ox, s, .88f), py(oy, s, .72f));
                canvas.drawRoundRect(bounds, s * 0.10f, s * 0.10f, paint);
                // The two lines form the speech bubble's tail, dropping from the bubble's bottom
                // edge to a point at y = .88.
                canvas.drawLine(px(ox, s, .32f), py(oy, s, .72f), px(ox, s, .26f), py(oy, s, .88f), paint);
                canvas.drawLine(px(ox, s, .26f), py(oy, s, .88f), px(ox, s, .48f), py(oy, s, .72f), paint);
            }
            case CRAYON -> {
                canvas.drawLine(px(ox, s, .20f), py(oy, s, .80f), px(ox, s, .76f), py(oy, s, .24f), paint);
                canvas.drawLine(px(ox, s, .20f), py(oy, s, .80f), px(ox, s, .16f), py(oy, s, .86f), paint);
            }
            case CROIX -> {
                canvas.drawLine(px(ox, s, .24f), py(oy, s, .24f), px(ox, s, .76f), py(oy, s, .76f), paint);
                canvas.drawLine(px(ox, s, .76f), py(oy, s, .24f), px(ox, s, .24f), py(oy, s, .76f), paint);
            }
            case CALENDRIER -> {
                bounds.set(px(ox, s, .14f), py(oy, s, .20f), px(ox, s, .86f), py(oy, s, .86f));
                canvas.drawRoundRect(bounds, s * 0.08f, s * 0.08f, paint);
                canvas.drawLine(px(ox, s, .14f), py(oy, s, .40f), px(ox, s, .86f), py(oy, s, .40f), paint);
                canvas.drawLine(px(ox, s, .34f), py(oy, s, .10f), px(ox, s, .34f), py(oy, s, .26f), paint);
                canvas.drawLine(px(ox, s, .66f), py(oy, s, .10f), px(ox, s, .66f), py(oy, s, .26f), paint);
            }
            case TELECOMMANDE -> {
                bounds.set(px(ox, s, .30f), py(oy, s, .08f), px(ox, s, .70f), py(oy, s, .92f));
                // A radius of .12 against a width of .40 keeps the remote's corners rounded but
                // not fully semicircular.
                canvas.drawRoundRect(bounds, s * 0.12f, s * 0.12f, paint);
                canvas.drawCircle(px(ox, s, .50f), py(oy, s, .30f), s * 0.08f, paint);
                canvas.drawLine(px(ox, s, .42f), py(oy, s, .56f), px(ox, s, .58f), py(oy, s, .56f), paint);
                canvas.drawLine(px(ox, s, .42f), py(oy, s, .72f), px(ox, s, .58f), py(oy, s, .72f), paint);
            }
            case MICRO -> {
                bounds.set(px(ox, s, .36f), py(oy, s, .10f), px(ox, s, .64f), py(oy, s, .58f));
                // The corner radius .14 is half the capsule's width of .28, so the top and bottom
                // ends are full semicircles.
                canvas.drawRoundRect(bounds, s * 0.14f, s * 0.14f, paint);
                bounds.set(px(ox, s, .24f), py(oy, s, .30f), px(ox, s, .76f), py(oy, s, .72f));
                // Start 0° with a 180° sweep draws clockwise from 3 o'clock through 6 o'clock,
                // giving the lower half-ring of the stand; its bottom at .72 meets the stem below.
                canvas.drawArc(bounds, 0f, 180f, false, paint);
                canvas.drawLine(px(ox, s, .50f), py(oy, s, .72f), px(ox, s, .50f), py(oy, s, .88f), paint);
            }
            case CHEVRON_HAUT, CHEVRON_BAS -> {
                // y1 : pointe du chevron, y2 : extrémités des branches
                float y1 = forme == Forme.CHEVRON_HAUT ? .34f : .66f, y2 = forme == Forme.CHEVRON_HAUT ? .64f : .36f;
                canvas.drawLine(px(ox, s, .22f), py(oy, s, y2), px(ox, s, .50f), py(oy, s, y1), paint);
                canvas.drawLine(px(ox, s, .50f), py(oy, s, y1), px(ox, s, .78f), py(oy, s, y2), paint);
            }
            case RECULER -> {
                paint.setStyle(Paint.Style.FILL);
                // Two identical left-pointing triangles offset by .36; the first spans x .10 to
                // .46 and the second .46 to .82, so they touch at .46.
                for (float k : List.of(0f, .36f)) {
                    chemin.reset();
                    chemin.moveTo(px(ox, s, k + .10f), py(oy, s, .50f));
                    chemin.lineTo(px(ox, s, k + .46f), py(oy, s, .20f));
                    chemin.lineTo(px(ox, s, k + .46f), py(oy, s, .80f));
                    chemin.close();
                    canvas.drawPath(chemin, paint);
                }
            }
            case EGALISEUR -> {
                // Each pair is the slider's x position and the knob's height on its track.
                for (float[] b : new float[][]{{.24f, .62f}, {.50f, .34f}, {.76f, .54f}}) {
                    float x = b[0]; float y = b[1];
                    canvas.drawLine(px(ox, s, x), py(oy, s, .14f), px(ox, s, x), py(oy, s, .86f), paint);
                    // The knob is filled, and STROKE is restored right after so the next track is
                    // drawn as a line, not skipped as a zero-area fill.
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(px(ox, s, x), py(oy, s, y), s * 0.09f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
            }
            case DEBUT -> {
                // Vertical bar on the left, then a filled triangle pointing at it.
                canvas.drawLine(px(ox, s, .22f), py(oy, s, .20f), px(ox, s, .22f), py(oy, s, .80f), paint);
                paint.setStyle(Paint.Style.FILL);
                chemin.reset();
                chemin.moveTo(px(ox, s, .30f), py(oy, s, .50f));
                chemin.lineTo(px(ox, s, .80f), py(oy, s, .18f));
                chemin.lineTo(px(ox, s, .80f), py(oy, s, .82f));
                chemin.close();
                canvas.drawPath(chemin, paint);
            }
            case FLECHE_HAUT -> {
                // Shaft of the arrow; it stops at .20, just below the head's tip at .18, so the
                // round cap blends into the head.
                canvas.drawLine(px(ox, s, .50f), py(oy, s, .82f), px(ox, s, .50f), py(oy, s, .20f), paint);
                canvas.drawLine(px(ox, s, .24f), py(oy, s, .44f), px(ox, s, .50f), py(oy, s, .18f), paint);
                canvas.drawLine(px(ox, s, .50f), py(oy, s, .18f), px(ox, s, .76f), py(oy, s, .44f), paint);
            }
            case INFO -> {
                canvas.drawCircle(px(ox, s, .50f), py(oy, s, .50f), s * 0.40f, paint);
                canvas.drawLine(px(ox, s, .50f), py(oy, s, .46f), px(ox, s, .50f), py(oy, s, .72f), paint);
                // The dot above the stem is filled, then STROKE is restored for consistency with
                // the other cases.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(px(ox, s, .50f), py(oy, s, .31f), s * 0.05f, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
            case VOIX -> {
                chemin.reset();
                // An open outline of a head in profile facing right, built from lines and two
                // quadratic curves; it is never closed, so the bottom stays open.
                chemin.moveTo(px(ox, s, .10f), py(oy, s, .90f));
                chemin.lineTo(px(ox, s, .10f), py(oy, s, .62f));
                chemin.quadTo(px(ox, s, .02f), py(oy, s, .28f), px(ox, s, .24f), py(oy, s, .16f));
                chemin.quadTo(px(ox, s, .48f), py(oy, s, .06f), px(ox, s, .52f), py(oy, s, .30f));
                chemin.lineTo(px(ox, s, .58f), py(oy, s, .46f));
                chemin.lineTo(px(ox, s, .52f), py(oy, s, .50f));
                chemin.lineTo(px(ox, s, .53f), py(oy, s, .60f));
                chemin.lineTo(px(ox, s, .46f), py(oy, s, .64f));
                chemin.lineTo(px(ox, s, .46f), py(oy, s, .76f));
                chemin.lineTo(px(ox, s, .38f), py(oy, s, .90f));
                canvas.drawPath(chemin, paint);
                // Three arcs centred on (.62, .55) with half-sizes .14, .24 and .34, each sweeping
                // from -38° to +38° around 3 o'clock to draw sound waves to the right of the
                // mouth; the largest reaches x = .96.
                for (float k : List.of(.14f, .24f, .34f)) {
                    bounds.set(px(ox, s, .62f - k), py(oy, s, .55f - k), px(ox, s, .62f + k), py(oy, s, .55f + k));
                    canvas.drawArc(bounds, -38f, 76f, false, paint);
                }
            }
            case LANGUE -> {
                canvas.drawCircle(px(ox, s, .50f), py(oy, s, .50f), s * 0.40f, paint);
                // The equator spans .10 to .90, exactly the circle's width at radius .40; the two
                // shorter lines at .30 and .70 sit where the circle is narrower.
                canvas.drawLine(px(ox, s, .10f), py(oy, s, .50f), px(ox, s, .90f), py(oy, s, .50f), paint);
                canvas.drawLine(px(ox, s, .18f), py(oy, s, .30f), px(ox, s, .82f), py(oy, s, .30f), paint);
                canvas.drawLine(px(ox, s, .18f), py(oy, s, .70f), px(ox, s, .82f), py(oy, s, .70f), paint);
                // A narrow vertical oval as the meridian, with the same height as the circle.
                bounds.set(px(ox, s, .32f), py(oy, s, .10f), px(ox, s, .68f), py(oy, s, .90f));
                canvas.drawOval(bounds, paint);
            }
        }
    }

    /**
     * Converts a fraction of the square's side into a pixel x: with ox = 50 and s = 100, f = .28
     * gives 78. py does the same for y with oy.
     */
    private static float px(float ox, float s, float f) { return ox + s * f; }
    private static float py(float oy, float s, float f) { return oy + s * f; }
}
