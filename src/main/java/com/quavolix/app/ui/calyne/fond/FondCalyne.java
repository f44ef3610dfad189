/*
 * Draws the sheet background as an Android Drawable: a cached half-size bitmap holding a vertical
 * gradient and a left accent halo, plus an elliptical poster reflection drawn live on top. The
 * bitmap is built lazily in draw and dropped in onBoundsChange, so a resize causes one rebuild on
 * the next draw. reflet animates couleurReflet toward a new colour and each animation frame
 * invalidates the drawable. Companion.trouver lets a view find the FondCalyne set as its own or an
 * ancestor's background.
 */
package com.quavolix.app.ui.calyne.fond;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import com.quavolix.app.ui.common.AppTheme;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Fond de la fiche : dégradé vertical, halo d'accent à gauche et reflet animé de l'affiche
 * en haut à droite.
 */
public final class FondCalyne extends Drawable {

    /**
     * Durée du fondu du reflet, en millisecondes.
     */
    public static final long DUREE_REFLET_MS = 400L;

    public static final Companion Companion = new Companion(null);
    /**
     * The theme is read once at construction, so a theme change takes effect only on a new
     * FondCalyne.
     */
    private final boolean sombre;
    private final int accent;
    private final Paint lissage;
    private final Paint peinture;
    private final Matrix matrice;
    /**
     * Cached background at half resolution; null means it must be rebuilt by the next draw.
     */
    private Bitmap image;
    /**
     * Current reflection colour, updated every animation frame; an alpha of 0 means no reflection
     * is painted.
     */
    private int couleurReflet;
    private ValueAnimator animation;

    public FondCalyne(int accent) {
        super();
        this.accent = accent;
        this.sombre = AppTheme.INSTANCE.getDark();
        Paint peintureCree = null;
        // Flag 2 is Paint.FILTER_BITMAP_FLAG, which smooths the half-size bitmap when it is
        // stretched to full size; flag 1 below is Paint.ANTI_ALIAS_FLAG for the gradients.
        peintureCree = new Paint(2);
        this.lissage = peintureCree;
        peintureCree = new Paint(1);
        this.peinture = peintureCree;
        this.matrice = new Matrix();
    }

    @Override
    public void draw(Canvas canvas) {
        RegleFondCalyne regle;
        Rect result;
        canvas.getClass();
        result = getBounds();
        result.getClass();
        // Only positive bounds build and draw the bitmap; a zero width or height falls through to
        // a flat fill with the gradient's bottom colour.
        if (result.width() > 0) {
            if (result.height() > 0) {
                Bitmap bitmap = this.image;
                if (bitmap == null) {
                    bitmap = fabriquer(result.width(), result.height());
                    this.image = bitmap;
                }
                Bitmap nommebitmap = bitmap;
                Rect rectbitmap = null;
                canvas.drawBitmap(nommebitmap, rectbitmap, result, this.lissage);
                // The reflection is skipped while its colour is fully transparent, which is the
                // state after reflet(null) finishes.
                if (Color.alpha(this.couleurReflet) != 0) {
                    float centreX = (float) result.left + result.width() * 0.9f;
                    float centreY = (float) result.top + result.height() * 0.02f;
                    float rayonx = result.width() * 0.42f;
                    Paint shader = this.peinture;

                    // The gradient is defined on a unit circle at the origin and placed by the
                    // local matrix, fading from couleurReflet to the same RGB at alpha 0.
                    shader.setShader(new RadialGradient(0.0f, 0.0f, 1.0f, new int[]{this.couleurReflet,
                                Color.argb(0, Color.red(this.couleurReflet), Color.green(this.couleurReflet), Color.blue(this.couleurReflet))
                            }, null, Shader.TileMode.CLAMP));
                    Matrix matrix = this.matrice;
                    matrix.reset();

                    // The unit circle becomes an ellipse 0.42 of the width wide and 0.75 of that
                    // tall; for a 1000×600 area the radii are 420 and 315, centred at (900, 12)
                    // relative to the bounds.
                    float sx = rayonx;
                    float sy = 0.75f * rayonx;
                    matrix.setScale(sx, sy);
                    float dx = centreX;
                    float dy = centreY;
                    matrix.postTranslate(dx, dy);
                    this.peinture.getShader().setLocalMatrix(matrix);
                    canvas.drawRect(result, this.peinture);
                    // The shader is cleared after drawing because a new RadialGradient is built on
                    // every draw and peinture is shared.
                    this.peinture.setShader(null);
                    return;
                }
                return;
            }
        }
        regle = RegleFondCalyne.INSTANCE;
        canvas.drawColor(regle.couleurBas(this.sombre));
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // -1 is PixelFormat.OPAQUE, telling the framework nothing behind this background needs
        // drawing.
        return -1;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        bounds.getClass();
        // Dropping the cache here ensures the next draw rebuilds the bitmap at the new size.
        this.image = null;
    }

    /**
     * Anime le reflet sans relancer le fondu d'une couleur déjà appliquée.
     */
    public final void reflet(Integer couleur) {
        int cible;
        RegleFondCalyne regle;
        if (couleur == null) {
            cible = 0;
        } else {
            regle = RegleFondCalyne.INSTANCE;
            cible = regle.couleurReflet(couleur, this.sombre);
        }
        // A new fade starts when the target differs from the current colour or while an animation
        // is held; a null colour targets 0, fully transparent.
        if (cible != this.couleurReflet || this.animation != null) {
            ValueAnimator currentAnimation = this.animation;
            if (currentAnimation != null) {
                currentAnimation.cancel();
            }
            // ArgbEvaluator blends each channel, so the fade runs from the current colour to the
            // target over 400 ms, matching DUREE_REFLET_MS.
            ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    (this.couleurReflet), (cible));
            valueAnimator.setDuration(400L);
            valueAnimator.addUpdateListener((update) -> {onRefletUpdate(this, update);});
            valueAnimator.start();
            this.animation = valueAnimator;
        }
    }

    private final Bitmap fabriquer(int largeur, int hauteur) {
        // Halving with a floor of 1 keeps the bitmap valid for tiny bounds; 1920×1080 bounds give
        // a 960×540 bitmap, and width 1 gives 1.
        int moitieLargeur = largeur / 2;
        int largeurImage = moitieLargeur < 1 ? 1 : moitieLargeur;
        int moitieHauteur = hauteur / 2;
        int hauteurImage = moitieHauteur < 1 ? 1 : moitieHauteur;

        Bitmap result = Bitmap.createBitmap(largeurImage, hauteurImage, Bitmap.Config.ARGB_8888);
        result.getClass();
        Canvas bitmap = new Canvas(result);
        float f1 = result.getWidth();
        float f2 = result.getHeight();
        Paint peintureVerre = new Paint(1);
        int argb;
        RegleFondCalyne r;
        r = RegleFondCalyne.INSTANCE;
        // The gradient spans only the top half; with CLAMP the bottom half is filled with the
        // bottom colour.
        peintureVerre.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (f2 * 0.5f),
                r.couleurHaut(this.sombre), r.couleurBas(this.sombre), Shader.TileMode.CLAMP));
        bitmap.drawRect(0.0f, 0.0f, (f1), (f2), peintureVerre);
        argb = r.alphaAccent(this.sombre);
        peintureVerre.setShader(new RadialGradient(0.0f, 0.0f, 1.0f,
                new int[]{Color.argb(argb, Color.red(accent), Color.green(accent), Color.blue(accent)),
                Color.argb(0, Color.red(accent), Color.green(accent), Color.blue(accent))}, null, Shader.TileMode.CLAMP));
        Matrix matrice = new Matrix();
        // The accent halo is an ellipse 0.22 of the width by 0.55 of the height, centred near the
        // left edge at mid-height, fading to transparent.
        matrice.setScale((f1 * 0.22f), (f2 * 0.55f));
        matrice.postTranslate((f1 * 0.03f), (f2 * 0.5f));
        peintureVerre.getShader().setLocalMatrix(matrice);
        bitmap.drawRect(0.0f, 0.0f, (f1), (f2), peintureVerre);
        return result;
    }

    private static void onRefletUpdate(FondCalyne fond, ValueAnimator update) {
        Object it = update.getAnimatedValue();
        // Each frame stores the blended colour and calls invalidateSelf so draw repaints the
        // reflection with it.
        fond.couleurReflet = ((Number) it).intValue();
        fond.invalidateSelf();
    }

    /**
     * Retrouve le FondCalyne posé en arrière-plan de la vue ou de l'un de ses parents.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final FondCalyne trouver(View source) {
            View sourcenomme = source;
            sourcenomme.getClass();
            View courant = source;

            Object it;
            while (courant != null) {
                it = courant.getBackground();
                FondCalyne fondCalyne = it instanceof FondCalyne ? (FondCalyne) it : null;
                if (fondCalyne != null) {
                    return fondCalyne;
                }
                ViewParent parent = courant.getParent();
                courant = parent instanceof View ? (View) parent : null;
            }
            return null;
        }
    }
}
