/*
 * Draws a genre pictogram as a Drawable. Each draw may first paint a rounded, diagonally graded
 * background whose colours come from Companion.couleurs, with couleurChaine overriding the start
 * colour. It then centres and scales a 24-unit viewBox inside the bounds and strokes the genre's
 * shapes with one shared white Paint, through tracer and polygone. Paths and rectangles are reused
 * across draws. Alpha and colour filters apply to both paints at once.
 */
package com.quavolix.app.guidemagazine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErreurImpossible;
import kotlin.Pair;

/**
 * Pictogramme de genre tracé au trait dans une viewBox de 24 unités, mis à
 * l'échelle du cadre donné, avec en option un fond en dégradé propre au genre
 * (avecFond).
 */
public final class DessinGenre extends Drawable {
    public static final Companion Companion = new Companion(null);
    // Le genre à dessiner.
    private final RegleMagazine.Dessin dessin;
    // Un fond en dégradé sous l'icône ; sinon les traits seuls.
    private final boolean avecFond;
    // Fraction du plus petit côté du cadre que remplit le dessin ; 0 ou moins : pas d'icône.
    private final float tailleIcone;
    // Pixels d'arrondi du fond (ignoré sans fond).
    private final float rayon;
    // Couleur de départ du dégradé ; null = celle du genre.
    private final Integer couleurChaine;

    /**
     * Background paint; its shader is replaced on every draw so the gradient follows the current
     * bounds.
     */
    private final Paint fond;
    /**
     * Stroke paint for every icon shape; its width is set in viewBox units just before tracing, so
     * the canvas scale also scales the line thickness.
     */
    private final Paint trait;
    /**
     * Scratch path shared by tracer and polygone; it is reset before each use, so no shape leaks
     * into the next.
     */
    private final Path chemin;
    private final RectF cadre;

    public DessinGenre(
            RegleMagazine.Dessin dessin,
            boolean avecFond,
            float tailleIcone,
            float rayon,
            Integer couleurChaine) {
        super();
        if (dessin == null) throw new NullPointerException("dessin");
        this.dessin = dessin;
        this.avecFond = avecFond;
        this.tailleIcone = tailleIcone;
        this.rayon = rayon;
        this.couleurChaine = couleurChaine;

        this.fond = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paint trait = new Paint(Paint.ANTI_ALIAS_FLAG);
        trait.setStyle(Paint.Style.STROKE);
        trait.setStrokeCap(Paint.Cap.ROUND);
        trait.setStrokeJoin(Paint.Join.ROUND);
        // Translucent white at alpha 200; setAlpha later replaces this alpha outright rather than
        // multiplying it.
        trait.setColor(Color.argb(200, 255, 255, 255));
        this.trait = trait;

        this.chemin = new Path();
        this.cadre = new RectF();
    }

    // Valeurs par défaut des paramètres dont le bit est levé dans masque.
    public DessinGenre(RegleMagazine.Dessin dessin, boolean avecFond, float tailleIcone, float rayon,
            Integer couleurChaine, int masque, DefaultConstructorMarker marqueur) {
        // Each set bit in masque swaps the given argument for its default: 2 gives avecFond true,
        // 4 gives tailleIcone 0.5, 8 gives rayon 0, and 0x10 gives couleurChaine null; dessin has
        // no default. For example, masque 0x0C keeps avecFond and couleurChaine as passed but uses
        // 0.5 and 0.
        this(dessin, (masque & 2) != 0 ? true : avecFond, (masque & 4) != 0 ? 0.5F : tailleIcone,
                (masque & 8) != 0 ? 0.0F : rayon, (masque & 0x10) != 0 ? null : couleurChaine);
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) throw new NullPointerException("canvas");
        Rect bounds = getBounds();
        if (bounds == null) throw new NullPointerException("bounds");
        // Empty or inverted bounds draw nothing, not even the background, which also keeps
        // LinearGradient from getting a degenerate span.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        cadre.set(bounds);

        // Fond en dégradé sous l'icône, aux coins arrondis de rayon.
        if (avecFond) {
            Pair couleurs = Companion.couleurs(dessin);
            int couleurDebut = ((Number) couleurs.getFirst()).intValue();
            int couleurFin = ((Number) couleurs.getSecond()).intValue();
            // The gradient runs from the top-left corner to the bottom-right corner, and CLAMP
            // holds the end colours beyond that span.
            fond.setShader(
                    new LinearGradient(
                            cadre.left,
                            cadre.top,
                            cadre.right,
                            cadre.bottom,
                            couleurChaine != null ? couleurChaine : couleurDebut,
                            couleurFin,
                            Shader.TileMode.CLAMP));
            canvas.drawRoundRect(cadre, rayon, rayon, fond);
        }

        // Les dessins s'appuient sur l'échelle 24 de la viewBox — on la pose une
        // seule fois, centrée dans le cadre.
        if (this.tailleIcone <= 0f) return;
        // Worked case: bounds 200×100 with tailleIcone 0.5 give taille 50 and echelle about 2.083.
        // The translation puts the 50-pixel square's corner at (centerX−25, centerY−25). A stroke
        // of 1.6 units then comes out at about 3.3 px.
        float taille = Math.min(bounds.width(), bounds.height()) * this.tailleIcone;
        float echelle = taille / 24f;
        // save/restore keeps the translate and scale out of the caller's canvas state; a missing
        // restore would shift everything drawn after this drawable.
        canvas.save();
        canvas.translate(bounds.exactCenterX() - taille / 2f, bounds.exactCenterY() - taille / 2f);
        canvas.scale(echelle, echelle);
        trait.setStrokeWidth(1.6f);
        tracer(canvas);
        canvas.restore();
    }

    private void tracer(Canvas canvas) {
        // Trace l'icône du genre en coordonnées de la viewBox.
        chemin.reset();
        // Every shape uses viewBox coordinates from 0 to 24. Any enum value not listed here goes
        // to ErreurImpossible.throwNoBranch().
        switch (dessin) {
            case INFO:
                // Un micro sur son pied.
                canvas.drawRoundRect(new RectF(9f, 3f, 15f, 14f), 3f, 3f, trait);
                canvas.drawArc(new RectF(5f, 4f, 19f, 18f), 0f, 180f, false, trait);
                canvas.drawLine(12f, 18f, 12f, 21f, trait);
                break;
            case FILM:
            case TELEFILM:
                // Un clap ; celui du film porte en plus ses bandes.
                canvas.drawRect(4f, 9f, 20f, 19f, trait);
                polygone(canvas, 4f, 9f, 7f, 4f, 20f, 4f, 17f, 9f);
                if (dessin == RegleMagazine.Dessin.FILM) {
                    canvas.drawLine(9f, 4f, 7f, 9f, trait);
                    canvas.drawLine(14f, 4f, 12f, 9f, trait);
                }
                break;
            case SERIE:
                // Un poste et deux antennes.
                canvas.drawRect(3f, 7f, 21f, 19f, trait);
                canvas.drawLine(8f, 3f, 12f, 7f, trait);
                canvas.drawLine(12f, 7f, 16f, 3f, trait);
                break;
            case SPORT:
                // Un ballon avec ses sutures.
                canvas.drawCircle(12f, 12f, 9f, trait);
                canvas.drawLine(3f, 12f, 21f, 12f, trait);
                canvas.drawOval(new RectF(8f, 3f, 16f, 21f), trait);
                break;
            case JEU:
                // Une étoile à cinq branches.
                polygone(canvas, 12f, 3f, 14.7f, 8.6f, 20.8f, 9.5f, 16.4f, 13.8f, 17.4f, 19.9f, 12f, 17f, 6.6f, 19.9f, 7.6f, 13.8f, 3.2f, 9.5f, 9.3f, 8.6f);
                break;
            case DOC:
                // Des montagnes.
                polygone(canvas, 3f, 19f, 9f, 10f, 13f, 16f, 16f, 12f, 21f, 19f);
                break;
            case MAGAZINE:
                // Deux pages côte à côte.
                canvas.drawRect(4f, 5f, 11f, 19f, trait);
                canvas.drawRect(13f, 5f, 20f, 19f, trait);
                break;
            default:
                ErreurImpossible.throwNoBranch();
                break;
        }
    }

    /**
     * Trace un polygone fermé sur des sommets (x,y) en coordonnées de la viewBox.
     */
    private void polygone(Canvas canvas, float... points) {
        // points must hold at least one (x, y) pair; later pairs become straight edges, a trailing
        // odd value is ignored, and close() draws the last edge back to the first vertex.
        chemin.reset();
        chemin.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) {
            chemin.lineTo(points[i], points[i + 1]);
        }
        chemin.close();
        canvas.drawPath(chemin, trait);
    }

    @Override
    public void setAlpha(int alpha) {
        trait.setAlpha(alpha);
        fond.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trait.setColorFilter(colorFilter);
        fond.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the stroke colour has alpha 200 and the rounded corners and
        // the area outside the icon leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }

        // Le couple de couleurs (début, fin) du dégradé d'un genre.
        public final Pair couleurs(RegleMagazine.Dessin dessin) {
            // Returns boxed int colours as (start, end); draw unboxes them through Number. Every
            // enum value has its own pair, and ErreurImpossible.throwNoBranch() followed by null is
            // reached only for a value outside these cases.
            switch (dessin) {
                case FILM: return new Pair(Color.rgb(0x7a, 0x2e, 0x3a), Color.rgb(0x2e, 0x0f, 0x17));
                case SERIE: return new Pair(Color.rgb(0x4b, 0x2e, 0x83), Color.rgb(0x1c, 0x10, 0x36));
                case TELEFILM: return new Pair(Color.rgb(0x6b, 0x3a, 0x6e), Color.rgb(0x27, 0x13, 0x28));
                case SPORT: return new Pair(Color.rgb(0x1e, 0x7a, 0x4c), Color.rgb(0x0b, 0x2e, 0x1d));
                case JEU: return new Pair(Color.rgb(0xb8, 0x64, 0x1a), Color.rgb(0x3d, 0x1f, 0x05));
                case DOC: return new Pair(Color.rgb(0x2f, 0x6f, 0x6a), Color.rgb(0x0e, 0x26, 0x24));
                case MAGAZINE: return new Pair(Color.rgb(0x5e, 0x5a, 0x2a), Color.rgb(0x22, 0x20, 0x0b));
                case INFO: return new Pair(Color.rgb(0x1f, 0x4e, 0x8c), Color.rgb(0x0e, 0x27, 0x47));
            }
            ErreurImpossible.throwNoBranch();
            return null;
        }

        private Companion() {}
    }
}
