/*
 * Draws a glowing gradient curve into a half-resolution bitmap that is stretched over the view,
 * and slides a child dot view along the same path. onSizeChanged rebuilds the path from courbe,
 * its PathMeasure and length, and drops the cached bitmap. onDraw then rebuilds that bitmap only
 * when it is missing. Each AnimationReglee tick calls placerPoint, which turns elapsed time into a
 * distance along the path and moves the dot there. The attach and visibility callbacks call
 * verifier, and detaching calls quitter.
 */
package com.quavolix.app.ui.looping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.quavolix.app.dessin.AnimationReglee;
import com.quavolix.app.dessin.EtatDessin;
import com.quavolix.app.petitebox.PetiteBox;

import unnamed.ByteIndexedCurve;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Décor « ruban de lumière » : une courbe lumineuse en dégradé, dessinée dans un
 * bitmap à mi-résolution, avec un point qui la parcourt en boucle.
 *
 * <p>Cadence régulée via {@link AnimationReglee} ; en mode fixe (petite box ou
 * dessin allégé), le point reste posé à 22 % du parcours.
 */
public final class RubanLumiere extends FrameLayout {

    /** Fabrique du tracé à partir de la largeur et de la hauteur de la vue. */
    private final Function2<Integer, Integer, Path> courbe;
    private final int accent;
    private final int accent2;
    private final boolean petiteBox;
    private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lissage =
            new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float[] position = new float[2];
    private final Rect cadre = new Rect();
    private final AnimationReglee animation;
    private final PointRuban point;

    private Path tracé;
    private PathMeasure mesure;
    private float longueur;
    private Bitmap image;
    /**
     * Whether the current bitmap was built in lightened mode, without glow; placerPoint compares
     * it with the live flag to know when the bitmap is stale.
     */
    private boolean imageSansFlou;
    /**
     * Time base for the loop phase, taken once per instance at construction.
     */
    private final long origine = SystemClock.uptimeMillis();

    /** Rayon du point (dp), durée d'un tour, position en mode fixe et pas d'animation en mode fixe. */
    private static final float RAYON_POINT = 3.5f;
    private static final long DUREE_MS = 7_000L;
    private static final float DEPART = 0.22f;
    private static final long PAS_FIXE_MS = 1_000L;

    /** Le point lumineux glissant sur la courbe : un halo en dégradé radial et un
     *  disque blanc au centre. */
    public static final class PointRuban extends View {
        private final int couleur;
        private final float rayon;
        private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);

        public PointRuban(Context ctx, int couleur, float rayon) {
            super(ctx);
            this.couleur = couleur;
            this.rayon = rayon;
            setFocusable(false);
            setClickable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        public final float getRayon() { return rayon; }

        @Override public void onDraw(Canvas c) {
            // The halo is centred in the view, whose side is set to 6 × radius + 4 px in the outer
            // constructor, so a 3 × radius halo always fits.
            final float cx = getWidth() / 2f, cy = getHeight() / 2f;
                // The halo fades from the dot colour at alpha 150 in the centre to fully
                // transparent at three times the radius. The gradient is rebuilt on every draw
                // because its centre depends on the current size.
                peinture.setShader(new RadialGradient(cx, cy, rayon * 3f,
                        new int[]{Color.argb(150, Color.red(couleur), Color.green(couleur),
                                Color.blue(couleur)),
                                Color.argb(0, Color.red(couleur), Color.green(couleur),
                                        Color.blue(couleur))},
                        null, Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, rayon * 3f, peinture);
                peinture.setShader(null);
            peinture.setColor(Color.WHITE);
            c.drawCircle(cx, cy, rayon, peinture);
        }
    }

    public RubanLumiere(Context ctx, Function2<Integer, Integer, Path> courbe) {
        super(ctx);
        this.courbe = courbe;
        accent = StyleLooping.INSTANCE.accent(ctx);
        accent2 = StyleLooping.INSTANCE.accent2(accent);
        petiteBox = PetiteBox.INSTANCE.actif(ctx);
        // Radius is 3.5 dp converted to pixels, for example 7 px at density 2.
        point = new PointRuban(ctx, accent2, RAYON_POINT * getResources().getDisplayMetrics().density);
        // The step lambda returns 1000 ms in fixed mode and 0 otherwise. The permission lambda
        // always answers true, and each tick repositions the dot.
        animation = new AnimationReglee(this, "ruban de lumière",
                () -> fixe() ? PAS_FIXE_MS : 0L,
                () -> true,
                () -> {
                    placerPoint();
                    return Unit.INSTANCE;
                });
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
        // Side of the dot view: the halo diameter (6 × radius) plus 2 px on each side; with a 7 px
        // radius this gives 46 px.
        final int c = (int) (point.getRayon() * 6f + 4f);
        addView(point, new LayoutParams(c, c));
    }

    private boolean fixe() {
        return petiteBox || EtatDessin.INSTANCE.getAllege();
    }

    @Override public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        image = null;    // clichés périmés → le bitmap de la bande sera refait au dessin
        // A path exists only when both sides are positive. Otherwise tracé, mesure and longueur
        // end up null or 0, and both placerPoint and onDraw return early.
        tracé = (w > 0 && h > 0) ? courbe.invoke(w, h) : null;
        mesure = tracé != null ? new PathMeasure(tracé, false) : null;
        longueur = mesure != null ? mesure.getLength() : 0f;
        // Posted rather than called inline, so positioning happens after the current size pass
        // instead of inside it; placerPoint reads the dot's own width and height to centre it.
        post(this::placerPoint);
    }

    private void placerPoint() {
        if (mesure == null || longueur <= 0f) return;
        // If lightened mode was toggled since the bitmap was built, the bitmap is dropped and a
        // redraw requested, so the next onDraw rebuilds it with or without glow.
        if (imageSansFlou != EtatDessin.INSTANCE.getAllege() && image != null) {
            image = null; invalidate();
        }
        // Fraction of the loop: after 10,500 ms, 10500 % 7000 = 3500, giving 0.5, halfway along.
        // In fixed mode it is always 0.22.
        final float t = fixe() ? DEPART
                : ((SystemClock.uptimeMillis() - origine) % DUREE_MS) / (float) DUREE_MS;
        mesure.getPosTan(t * longueur, position, null);
        // The translation subtracts half the dot's size so its centre, not its corner, sits on the
        // path point.
        point.setTranslationX(position[0] - point.getWidth() / 2f);
        point.setTranslationY(position[1] - point.getHeight() / 2f);
    }

    private Bitmap fabriquer(Path path) {
        // Recorded before drawing, so it matches the glow choice made below.
        imageSansFlou = EtatDessin.INSTANCE.getAllege();
        // Bitmap à mi-résolution, agrandi au dessin.
        final int lb = Math.max(1, (int) (getWidth() * 0.5f));
        final int hb = Math.max(1, (int) (getHeight() * 0.5f));
        final Bitmap b = Bitmap.createBitmap(lb, hb, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(b);
        c.scale(0.5f, 0.5f);

        final float[] p0 = new float[2], p1 = new float[2];
        // The gradient runs straight from the path's start point to its end point, going from
        // accent to accent2.
        if (mesure != null) mesure.getPosTan(0f, p0, null);
        if (mesure != null) mesure.getPosTan(longueur, p1, null);
        final android.graphics.Shader brin = new android.graphics.LinearGradient(
                p0[0], p0[1], p1[0], p1[1], accent, accent2,
                android.graphics.Shader.TileMode.CLAMP);
        // Stroke is 2.2 dp. The glow below is seven times wider and blurred by a radius four times
        // the stroke.
        final float epaisseur = 2.2f * getResources().getDisplayMetrics().density;
        peinture.setStyle(Paint.Style.STROKE);
        peinture.setStrokeCap(Paint.Cap.ROUND);
        peinture.setShader(brin);
        // Lueur : la courbe entière, en large et flouté.
        if (!imageSansFlou) {
            peinture.setStrokeWidth(7f * epaisseur);
            peinture.setAlpha(StyleLooping.INSTANCE.getRubanLueurAlpha());
            // Skipped in lightened mode, so only the sharp stroke is drawn. The mask filter is
            // cleared right after, so the sharp stroke is not blurred.
            peinture.setMaskFilter(new BlurMaskFilter(4f * epaisseur, BlurMaskFilter.Blur.NORMAL));
            c.drawPath(path, peinture);
            peinture.setMaskFilter(null);
        }
        // Le trait, net.
        peinture.setStrokeWidth(epaisseur);
        peinture.setAlpha(StyleLooping.INSTANCE.getRubanTraitAlpha());
        c.drawPath(path, peinture);
        // The shader is cleared so the reused paint does not keep it.
        peinture.setShader(null);
        return b;
    }

    @Override public void onDraw(Canvas canvas) {
        final android.graphics.Path p = tracé;
        if (p == null) return;
        // Le bitmap de la bande n'est refait que lorsqu'il manque.
        Bitmap b = image;
        // The bitmap is missing only after a size change or a lightened-mode switch; otherwise the
        // cached one is reused.
        if (b == null) { b = fabriquer(p); image = b; }
        cadre.set(0, 0, getWidth(), getHeight());
        // Stretched back to the full view bounds with bitmap filtering, which smooths the 2×
        // upscale.
        canvas.drawBitmap(b, null, cadre, lissage);
    }

    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); animation.verifier(); }
    @Override public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        animation.verifier();
    }
    @Override public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        animation.verifier();
    }
    /**
     * The animation is stopped before the view leaves the window.
     */
    @Override public void onDetachedFromWindow() { animation.quitter(); super.onDetachedFromWindow(); }

    /**
     * A single cubic from (27 %, 50 %) to (37 %, 22 %) of the view's width and height.
     */
    private static Path simple(int w, int h) {
        final Path p = new Path();
        p.moveTo(w * 0.27f, h * 0.50f);
        p.cubicTo(w * 0.34f, h * 0.50f, w * 0.34f, h * 0.30f, w * 0.37f, h * 0.22f);
        return p;
    }

    /**
     * Four chained cubics that start at 60 % of the width, turn back on themselves around 85–90 %
     * to form a small loop, then end on the right edge at 27.5 % of the height.
     */
    private static Path avecBoucle(int w, int h) {
        final Path p = new Path();
        p.moveTo(w * 0.60f, h * 0.447f);
        p.cubicTo(w * 0.72f, h * 0.425f, w * 0.80f, h * 0.405f, w * 0.865f, h * 0.382f);
        p.cubicTo(w * 0.905f, h * 0.365f, w * 0.915f, h * 0.425f, w * 0.880f, h * 0.438f);
        p.cubicTo(w * 0.850f, h * 0.447f, w * 0.845f, h * 0.395f, w * 0.890f, h * 0.372f);
        p.cubicTo(w * 0.940f, h * 0.345f, w * 0.975f, h * 0.300f, w * 1.000f, h * 0.275f);
        return p;
    }

    /**
     * Exposes the two curve factories held in the static fields below.
     */
    public static final Companion Companion = new Companion();

    /** Tracés disponibles pour le ruban. */
    public static final class Companion {
        private Companion() {}

        public final Function2<Integer, Integer, Path> getAvecBoucle() { return avecBoucle; }
        public final Function2<Integer, Integer, Path> getSimple() { return simple; }
    }

    public static final Function2<Integer, Integer, Path> avecBoucle = new ByteIndexedCurve((byte) 16);
    public static final Function2<Integer, Integer, Path> simple = new ByteIndexedCurve((byte) 17);

    /** Relais statiques vers les tracés et l'animation du point. */
    public static Unit animerPoint(RubanLumiere o) { o.placerPoint(); return Unit.INSTANCE; }
    public static void replacerPoint(RubanLumiere o) { o.placerPoint(); }
    public static Path tracerSimple(int w, int h) { return simple(w, h); }
    public static Path tracerAvecBoucle(int w, int h) { return avecBoucle(w, h); }
    public static long pasAnimation(RubanLumiere o) { return o.fixe() ? PAS_FIXE_MS : 0L; }
    public static boolean animationPermise() { return true; }
}
