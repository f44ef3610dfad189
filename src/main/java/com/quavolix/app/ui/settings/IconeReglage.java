/*
 * Draws a small decorative settings icon as a custom View: a rounded square filled with the given
 * colour, with a white outline glyph on top chosen by the Forme value. onDraw fits everything into
 * the smaller side of the view and paints the background. It then shifts and scales the canvas so
 * that dessiner can trace each glyph in fixed 24-unit coordinates through the helpers rond, ligne,
 * arc and cadre. All drawing shares the two Paint objects and the one RectF made in the
 * constructor, so only the Path of a few shapes is allocated on each draw.
 */
package com.quavolix.app.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Petite icône tracée lors du rendu, pour les rubriques des réglages.
 */
public final class IconeReglage extends View {
    /**
     * Fixed at construction and read only by the switch in dessiner; it must not be null, because
     * switching on a null enum throws.
     */
    private final Forme forme;
    /**
     * ARGB colour applied to fond on every onDraw before the background is painted.
     */
    private final int couleur;

    /**
     * Fill paint for the rounded background square only.
     */
    private final Paint fond;
    /**
     * White stroke for the glyph; its width of 1.9 is in grid units, because canvas.scale also
     * scales stroke width (at a 48 px side, echelle is 1.12, so about 2.1 px).
     */
    private final Paint trait;

    /**
     * Every value has its own case in dessiner, so a new value needs a new case there or it draws
     * only the background.
     */
    public enum Forme {
        CLE, ANTENNE, TELE, PALETTE, GLOBE, LECTURE, GUIDE,
        FAMILLE, INFO, ENGRENAGE,
        TELECOMMANDE, REPLAY, FILM, SERIE, LOUPE, COEUR, HORLOGE,
        CLOCHE, ETOILE
    }

    public IconeReglage(Context contexte, Forme forme, int couleur) {
        super(contexte);
        this.forme = forme;
        this.couleur = couleur;

        fond = new Paint(Paint.ANTI_ALIAS_FLAG);
        fond.setStyle(Paint.Style.FILL);

        trait = new Paint(Paint.ANTI_ALIAS_FLAG);
        trait.setStyle(Paint.Style.STROKE);
        trait.setStrokeWidth(1.9f);
        trait.setStrokeCap(Paint.Cap.ROUND);
        trait.setStrokeJoin(Paint.Join.ROUND);
        trait.setColor(0xFFFFFFFF);

        rectangle = new RectF();

        // Not focusable and hidden from accessibility, so focus and screen readers go to the row
        // that holds the icon.
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * One RectF shared by onDraw, arc and cadre; each call sets it just before drawing, so its old
     * content never matters.
     */
    private final RectF rectangle;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the smaller side, so in a non-square view the icon is a square anchored at the
        // top-left; a zero or negative size draws nothing.
        float taille = Math.min(getWidth(), getHeight());
        if (taille <= 0f) return;

        fond.setColor(couleur);
        rectangle.set(0f, 0f, taille, taille);
        // Corner radius is 24% of the side, for example 24 px on a 100 px icon.
        float rayonCoins = taille * 0.24f;
        canvas.drawRoundRect(rectangle, rayonCoins, rayonCoins, fond);

        // save and restore keep the translate and scale below from leaking into later drawing on
        // the same canvas.
        canvas.save();
        // Le dessin est prévu sur une grille de 24 × 24.
        float echelle = taille * 0.56f / 24f;
        // The glyph takes 56% of the side with a 22% margin on each side (0.22 + 0.56 + 0.22 = 1);
        // at taille 100, echelle is 100 × 0.56 / 24 ≈ 2.33, so the 24-unit grid spans 56 px
        // starting at 22 px.
        canvas.translate(taille * 0.22f, taille * 0.22f);
        canvas.scale(echelle, echelle);
        dessiner(canvas);
        canvas.restore();
    }

    /**
     * Traces the glyph in 24 × 24 grid coordinates with the already scaled canvas; each case
     * returns straight after its own strokes.
     */
    private void dessiner(Canvas canvas) {
        switch (forme) {
            case CLE: {
                rond(canvas, 7.5f, 16.5f, 4f);
                ligne(canvas, 10.5f, 13.5f, 20f, 4f);
                ligne(canvas, 16.5f, 7.5f, 19f, 10f);
                ligne(canvas, 14f, 10f, 16f, 12f);
                return;
            }
            case ANTENNE: {
                rond(canvas, 12f, 13f, 1.6f);
                arc(canvas, 7f, 8f, 17f, 18f, 200f, 140f);
                arc(canvas, 3f, 4f, 21f, 22f, 205f, 130f);
                ligne(canvas, 12f, 14.6f, 12f, 21f);
                return;
            }
            case TELE: {
                cadre(canvas, 3f, 7f, 21f, 19f, 2.5f);
                ligne(canvas, 9f, 3f, 12f, 7f);
                ligne(canvas, 12f, 7f, 15f, 3f);
                return;
            }
            case PALETTE: {
                arc(canvas, 3f, 3f, 21f, 21f, 0f, 300f);
                ligne(canvas, 21f, 12f, 16f, 13f);
                ligne(canvas, 16f, 13f, 17f, 17.6f);
                rond(canvas, 8f, 9f, 1.1f);
                rond(canvas, 12.5f, 7f, 1.1f);
                rond(canvas, 7.5f, 14f, 1.1f);
                return;
            }
            case GLOBE: {
                rond(canvas, 12f, 12f, 9f);
                ligne(canvas, 3f, 12f, 21f, 12f);
                // A full 360° sweep on a narrower oval draws the meridian of the globe inside the
                // outer circle.
                arc(canvas, 7.5f, 3f, 16.5f, 21f, 0f, 360f);
                return;
            }
            case LECTURE: {
                rond(canvas, 12f, 12f, 9f);
                Path triangle = new Path();
                triangle.moveTo(10f, 8f);
                triangle.lineTo(16f, 12f);
                triangle.lineTo(10f, 16f);
                triangle.close();
                canvas.drawPath(triangle, trait);
                return;
            }
            case GUIDE: {
                cadre(canvas, 3.5f, 4.5f, 20.5f, 19.5f, 2f);
                ligne(canvas, 3.5f, 10f, 20.5f, 10f);
                ligne(canvas, 10f, 10f, 10f, 19.5f);
                return;
            }
            case FAMILLE: {
                rond(canvas, 9f, 8f, 3f);
                // Angles start at 3 o'clock and turn clockwise with y downward, so 180° to 360° is
                // the top half of the oval: the shoulders under the head.
                arc(canvas, 3f, 13f, 15f, 25f, 180f, 180f);
                rond(canvas, 17f, 9f, 2.4f);
                arc(canvas, 13f, 14f, 21f, 22f, 200f, 140f);
                return;
            }
            case INFO: {
                rond(canvas, 12f, 12f, 9f);
                ligne(canvas, 12f, 11f, 12f, 16.5f);
                rond(canvas, 12f, 7.8f, 0.4f);
                return;
            }
            case ENGRENAGE: {
                rond(canvas, 12f, 12f, 3.2f);
                ligne(canvas, 12f, 2.5f, 12f, 5.5f);
                ligne(canvas, 12f, 18.5f, 12f, 21.5f);
                ligne(canvas, 2.5f, 12f, 5.5f, 12f);
                ligne(canvas, 18.5f, 12f, 21.5f, 12f);
                ligne(canvas, 5.3f, 5.3f, 7.4f, 7.4f);
                ligne(canvas, 16.6f, 16.6f, 18.7f, 18.7f);
                ligne(canvas, 5.3f, 18.7f, 7.4f, 16.6f);
                ligne(canvas, 16.6f, 7.4f, 18.7f, 5.3f);
                return;
            }
            case TELECOMMANDE: {
                cadre(canvas, 7.5f, 2.5f, 16.5f, 21.5f, 2.5f);
                rond(canvas, 12f, 8f, 2.2f);
                rond(canvas, 10f, 13.5f, 0.4f);
                rond(canvas, 14f, 13.5f, 0.4f);
                rond(canvas, 10f, 17f, 0.4f);
                rond(canvas, 14f, 17f, 0.4f);
                return;
            }
            case REPLAY: {
                // A 290° sweep from 200° leaves a gap at upper left, where the two lines below
                // draw the arrow head.
                arc(canvas, 4f, 4f, 20f, 20f, 200f, 290f);
                ligne(canvas, 4.2f, 5f, 4.6f, 10f);
                ligne(canvas, 4.6f, 10f, 9.4f, 9.2f);
                return;
            }
            case FILM: {
                cadre(canvas, 4f, 5f, 20f, 19f, 2f);
                ligne(canvas, 8f, 5f, 8f, 19f);
                ligne(canvas, 16f, 5f, 16f, 19f);
                ligne(canvas, 4f, 12f, 8f, 12f);
                ligne(canvas, 16f, 12f, 20f, 12f);
                return;
            }
            case SERIE: {
                ligne(canvas, 7f, 3f, 17f, 3f);
                ligne(canvas, 5f, 6f, 19f, 6f);
                cadre(canvas, 3f, 9f, 21f, 20f, 2f);
                return;
            }
            case LOUPE: {
                rond(canvas, 11f, 11f, 7f);
                ligne(canvas, 16.2f, 16.2f, 21f, 21f);
                return;
            }
            case COEUR: {
                Path coeur = new Path();
                coeur.moveTo(12f, 20f);
                coeur.cubicTo(5f, 15.5f, 3f, 11.5f, 4.6f, 8.2f);
                coeur.cubicTo(6.2f, 5f, 10.3f, 5.2f, 12f, 8f);
                coeur.cubicTo(13.7f, 5.2f, 17.8f, 5f, 19.4f, 8.2f);
                coeur.cubicTo(21f, 11.5f, 19f, 15.5f, 12f, 20f);
                coeur.close();
                canvas.drawPath(coeur, trait);
                return;
            }
            case HORLOGE: {
                rond(canvas, 12f, 12f, 9f);
                ligne(canvas, 12f, 7f, 12f, 12f);
                ligne(canvas, 12f, 12f, 15f, 14f);
                return;
            }
            case CLOCHE: {
                arc(canvas, 6f, 5f, 18f, 17f, 180f, 180f);
                ligne(canvas, 6f, 11f, 6f, 16f);
                ligne(canvas, 18f, 11f, 18f, 16f);
                ligne(canvas, 4f, 18f, 20f, 18f);
                ligne(canvas, 4f, 18f, 6f, 16f);
                ligne(canvas, 20f, 18f, 18f, 16f);
                // A sweep from 0° to 180° is the lower half of the small oval: the clapper under
                // the bell.
                arc(canvas, 10f, 18f, 14f, 22f, 0f, 180f);
                return;
            }
            case ETOILE: {
                Path etoile = new Path();
                etoile.moveTo(12f, 3f);
                etoile.lineTo(14.6f, 9f);
                etoile.lineTo(21f, 9.4f);
                etoile.lineTo(16f, 13.6f);
                etoile.lineTo(17.6f, 20f);
                etoile.lineTo(12f, 16.4f);
                etoile.lineTo(6.4f, 20f);
                etoile.lineTo(8f, 13.6f);
                etoile.lineTo(3f, 9.4f);
                etoile.lineTo(9.4f, 9f);
                etoile.close();
                canvas.drawPath(etoile, trait);
                return;
            }
        }
    }

    private void rond(Canvas canvas, float x, float y, float rayon) {
        canvas.drawCircle(x, y, rayon, trait);
    }

    private void ligne(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, trait);
    }

    /**
     * Draws an open arc (no line back to the centre) inside the oval gauche/haut/droite/bas,
     * starting at depart degrees and sweeping balayage degrees clockwise.
     */
    private void arc(Canvas canvas, float gauche, float haut, float droite, float bas,
                     float depart, float balayage) {
        rectangle.set(gauche, haut, droite, bas);
        canvas.drawArc(rectangle, depart, balayage, false, trait);
    }

    /**
     * Outlined rounded rectangle using the same radius on both axes, in grid units.
     */
    private void cadre(Canvas canvas, float gauche, float haut, float droite, float bas,
                       float rayon) {
        rectangle.set(gauche, haut, droite, bas);
        canvas.drawRoundRect(rectangle, rayon, rayon, trait);
    }
}
