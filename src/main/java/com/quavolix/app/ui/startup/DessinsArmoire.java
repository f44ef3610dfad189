/*
 * Holds the drawing routines for the genre artwork: a tile illustration per genre, a white line
 * pictogram per genre, a check mark and a music note. Every routine saves the canvas, translates
 * to its position and scales so that a 24-unit design grid fits the requested size, then restores
 * the canvas. The paints, rectangle and path are static and shared by all calls. Each routine
 * therefore sets colour and width through remplir or tracer just before it draws.
 */
package com.quavolix.app.ui.startup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Le graphisme de l’armoire : les vignettes de chaque genre, les pictos et la coche.
 */
public final class DessinsArmoire {

    /**
     * The genre colours are public and can be read outside this class; BLANC is used only here.
     */
    private static final int BLANC = -460036;
    public static final int COULEUR_FILMS = -1073369;
    public static final int COULEUR_GUIDE = -14836107;
    public static final int COULEUR_SERIES = -8423459;

    /**
     * Single shared instance; the private constructor allows no other.
     */
    public static final DessinsArmoire INSTANCE = new DessinsArmoire();

    /**
     * Shared scratch objects, changed by every call; a Paint returned by remplir or tracer keeps
     * its settings only until the next call that changes it.
     */
    private static final Paint plein = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint trait;
    private static final RectF rectScratch;
    private static final Path pathScratch;

    static {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        trait = paint;
        rectScratch = new RectF();
        pathScratch = new Path();
    }

    private DessinsArmoire() {}

    /**
     * Takes an origin and a size rather than corners, and fills rectScratch from them.
     */
    private static void rect(Canvas canvas, float x, float y, float w, float h, float arrondi, Paint paint) {
        rectScratch.set(x, y, x + w, y + h);
        canvas.drawRoundRect(rectScratch, arrondi, arrondi, paint);
    }

    /**
     * Later uses of plein without remplir inherit the colour set here.
     */
    private static Paint remplir(int couleur) {
        plein.setColor(couleur);
        return plein;
    }

    private static Paint tracer(int couleur, float epaisseur) {
        trait.setColor(couleur);
        trait.setStrokeWidth(epaisseur);
        return trait;
    }

    /** La coche, en trait blanc. */
    public static void coche(Canvas canvas, float cx, float cy, float zone) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(zone / 24f, zone / 24f);
        pathScratch.reset();
        pathScratch.moveTo(5f, 12f);
        pathScratch.lineTo(10f, 17f);
        pathScratch.lineTo(19f, 7f);
        canvas.drawPath(pathScratch, tracer(-1, 4f));
        canvas.restore();
    }

    /** Une note de musique, dans la couleur donnée. */
    public static void note(Canvas canvas, float x, float y, float zone, int couleur) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(zone / 24f, zone / 24f);
        pathScratch.reset();
        pathScratch.moveTo(8f, 18f);
        pathScratch.lineTo(8f, 4f);
        pathScratch.lineTo(17f, 2f);
        pathScratch.lineTo(17f, 15f);
        canvas.drawPath(pathScratch, tracer(couleur, 2.2f));
        rectScratch.set(2f, 15.7f, 9f, 21.3f);
        canvas.drawOval(rectScratch, remplir(couleur));
        rectScratch.set(11f, 12.7f, 18f, 18.3f);
        // plein still holds couleur from the remplir call just above.
        canvas.drawOval(rectScratch, plein);
        canvas.restore();
    }

    /**
     * La vignette du genre, centrée sur ({@code cx}, {@code cy}), de côté {@code zone}.
     */
    public static void objet(
        Canvas canvas,
        RegleLignesChargement.Genre genre,
        float cx,
        float cy,
        float zone,
        int accent,
        int couleurGuide
    ) {
        canvas.save();
        // Shifting by half the zone first makes cx, cy the centre, unlike coche, note and picto,
        // which take a top-left corner.
        canvas.translate(cx - zone / 2f, cy - zone / 2f);
        canvas.scale(zone / 24f, zone / 24f);
        // A null genre makes this switch throw NullPointerException.
        switch (genre) {
            case FILMS: {
                // Caméra : deux bobines, le boîtier et l'objectif.
                canvas.drawCircle(8f, 7f, 3.6f, remplir(COULEUR_FILMS));
                // The second reel reuses the fill colour set on the line above.
                canvas.drawCircle(15.5f, 6f, 3.0f, plein);
                canvas.drawCircle(8f, 7f, 1.2f, remplir(-12966649));
                // The two hubs share the colour set for the first hub.
                canvas.drawCircle(15.5f, 6f, 1.0f, plein);
                rect(canvas, 3f, 11f, 13f, 8f, 2f, remplir(BLANC));
                pathScratch.reset();
                pathScratch.moveTo(16f, 13f);
                pathScratch.lineTo(21f, 10.5f);
                pathScratch.lineTo(21f, 19.5f);
                pathScratch.lineTo(16f, 17f);
                pathScratch.close();
                canvas.drawPath(pathScratch, remplir(-208051));
                break;
            }
            case SERIES: {
                rect(canvas, 2f, 6f, 20f, 12f, 2.5f, remplir(COULEUR_SERIES));
                // The side dots use the caller's couleurGuide, and the second dot reuses it
                // through plein.
                canvas.drawCircle(2f, 12f, 2.2f, remplir(couleurGuide));
                canvas.drawCircle(22f, 12f, 2.2f, plein);
                // Triangle de lecture.
                pathScratch.reset();
                pathScratch.moveTo(8f, 9.5f);
                pathScratch.lineTo(8f, 14.5f);
                pathScratch.lineTo(12.5f, 12f);
                pathScratch.close();
                canvas.drawPath(pathScratch, remplir(-1));
                break;
            }
            case GUIDE: {
                rect(canvas, 4f, 3f, 16f, 18f, 2.5f, remplir(BLANC));
                Paint encre = tracer(COULEUR_GUIDE, 1.6f);
                // Les lignes d'écriture du feuillet sont tracées dans un seul chemin.
                pathScratch.reset();
                // Two wavy lines at y 8 and 12, each made of two cubic arcs from x 7 to 15, and
                // then a shorter wave at y 16.
                float[] lignes = {8f, 12f};
                for (int ligne = 0; ligne < 2; ligne++) {
                    float y = lignes[ligne];
                    pathScratch.moveTo(7f, y);
                    pathScratch.cubicTo(8.5f, y - 1.5f, 9.5f, y + 1.5f, 11f, y);
                    pathScratch.cubicTo(12.5f, y - 1.5f, 13.5f, y + 1.5f, 15f, y);
                }
                pathScratch.moveTo(7f, 16f);
                pathScratch.cubicTo(8.2f, 14.8f, 9f, 17.2f, 10.2f, 16f);
                canvas.drawPath(pathScratch, encre);
                break;
            }
            // Every genre other than FILMS, SERIES and GUIDE gets the television drawing.
            default: {
                // Téléviseur à antennes.
                pathScratch.reset();
                pathScratch.moveTo(9f, 5f);
                pathScratch.lineTo(7f, 2f);
                pathScratch.moveTo(15f, 5f);
                pathScratch.lineTo(17f, 2f);
                canvas.drawPath(pathScratch, tracer(-1906448, 1.8f));
                rect(canvas, 3f, 5f, 18f, 14f, 4f, remplir(BLANC));
                // The screen takes the caller's accent colour.
                rect(canvas, 6f, 8f, 12f, 8f, 2f, remplir(accent));
                break;
            }
        }
        canvas.restore();
    }

    /** Le picto du genre en trait blanc, posé à ({@code x}, {@code y}). */
    public static void picto(
        Canvas canvas,
        RegleLignesChargement.Genre genre,
        float x,
        float y,
        float zone
    ) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(zone / 24f, zone / 24f);
        // White stroke of 2.2 units, used by both the outline rectangle and the path.
        Paint ink = tracer(-1, 2.2f);
        // Cleared before the switch so each case adds to an empty path, which is stroked once
        // afterwards.
        pathScratch.reset();
        switch (genre) {
            case FILMS:
                // The rectangle is drawn at once, while the path segments below are only collected
                // until after the switch.
                rect(canvas, 3f, 4f, 18f, 16f, 2f, ink);
                pathScratch.moveTo(7f, 4f);
                pathScratch.lineTo(7f, 20f);
                pathScratch.moveTo(17f, 4f);
                pathScratch.lineTo(17f, 20f);
                pathScratch.moveTo(3f, 9f);
                pathScratch.lineTo(7f, 9f);
                pathScratch.moveTo(3f, 15f);
                pathScratch.lineTo(7f, 15f);
                pathScratch.moveTo(17f, 9f);
                pathScratch.lineTo(21f, 9f);
                pathScratch.moveTo(17f, 15f);
                pathScratch.lineTo(21f, 15f);
                break;
            case SERIES:
                rect(canvas, 3f, 8f, 14f, 12f, 2f, ink);
                pathScratch.moveTo(7f, 4f);
                pathScratch.lineTo(19f, 4f);
                pathScratch.quadTo(21f, 4f, 21f, 6f);
                pathScratch.lineTo(21f, 16f);
                break;
            case GUIDE:
                rect(canvas, 3f, 5f, 18f, 16f, 2f, ink);
                pathScratch.moveTo(3f, 10f);
                pathScratch.lineTo(21f, 10f);
                pathScratch.moveTo(8f, 3f);
                pathScratch.lineTo(8f, 7f);
                pathScratch.moveTo(16f, 3f);
                pathScratch.lineTo(16f, 7f);
                pathScratch.moveTo(7f, 14f);
                pathScratch.lineTo(10f, 14f);
                pathScratch.moveTo(14f, 14f);
                pathScratch.lineTo(17f, 14f);
                pathScratch.moveTo(7f, 17f);
                pathScratch.lineTo(10f, 17f);
                break;
            default:
                rect(canvas, 3f, 7f, 18f, 12f, 2f, ink);
                pathScratch.moveTo(8f, 3f);
                pathScratch.lineTo(12f, 7f);
                pathScratch.lineTo(16f, 3f);
                break;
        }
        // One call strokes every segment the chosen case added.
        canvas.drawPath(pathScratch, ink);
        canvas.restore();
    }
}
