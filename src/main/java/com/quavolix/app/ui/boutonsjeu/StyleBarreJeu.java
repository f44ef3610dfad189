/*
 * Builds the drawables for a palette-coloured seek bar: a rounded track with background, secondary
 * and primary progress layers, and a round thumb drawn in code. Each method looks up its colours
 * through PaletteBoutons by palette id and scales its sizes from a pixel height, with a minimum so
 * small screens still get usable shapes. pisteTelephone reuses piste and only changes layer
 * gravity and heights, so the margin formula in both must stay the same. The thumb methods wrap
 * two CurseurJeu instances in a StateListDrawable to switch between the focused and resting looks.
 */
package com.quavolix.app.ui.boutonsjeu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.TextView;

public final class StyleBarreJeu {

    public static final StyleBarreJeu INSTANCE = new StyleBarreJeu();

    private StyleBarreJeu() {
    }

    
    public static LayerDrawable piste(int paletteId, int hauteurPx) {
        PaletteBoutons.Palette palette = PaletteBoutons.INSTANCE.palette(paletteId);
        // Inner inset is 4/26 of the track height, floored at 2 px: 26 px gives 4, while 10 px
        // gives 1.53, truncated to 1 and then raised to 2.
        int marge = (int) (4.0f * hauteurPx / 26.0f);
        if (marge < 2) {
            marge = 2;
        }

        GradientDrawable fond = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF3E6DA, 0xFFFFFFFF});
        fond.setShape(GradientDrawable.RECTANGLE);
        // Inner layers are inset by marge on every side, so their corner radius drops by the same
        // amount; the result is exactly half the inset height, which keeps the ends fully round.
        fond.setCornerRadius((hauteurPx / 2.0f) - marge);
        fond.setSize(0, hauteurPx);

        GradientDrawable rempli = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{palette.getBordureClaire(), palette.getAccent(), palette.getBordureSombre()});
        rempli.setShape(GradientDrawable.RECTANGLE);
        rempli.setCornerRadius((hauteurPx / 2.0f) - marge);
        rempli.setSize(0, hauteurPx);

        // Secondary progress is a faint translucent black tint laid over the light background.
        Drawable tampon = capsule(hauteurPx, Color.argb(26, 0, 0, 0), (hauteurPx / 2.0f) - marge);

        // Outer layer keeps the full size and full radius, so it shows as a ring of width marge
        // around the inset layers.
        Drawable fondGras = capsule(hauteurPx, palette.getAnneau(), hauteurPx / 2.0f);

        // Couches : contour, fond, progression secondaire, progression
        Drawable[] couches = new Drawable[] {
                fondGras,
                fond,
                new ClipDrawable(tampon, Gravity.START, ClipDrawable.HORIZONTAL),
                new ClipDrawable(rempli, Gravity.START, ClipDrawable.HORIZONTAL)
        };
        // Both progress layers are ClipDrawables anchored at START, so the progress widget reveals
        // them from left to right by setting their level.
        LayerDrawable barre = new LayerDrawable(couches);
        // The ids let the progress widget find its layers; layer 1 has no id and is only the light
        // fill drawn over the outer ring.
        barre.setId(0, android.R.id.background);
        barre.setId(2, android.R.id.secondaryProgress);
        barre.setId(3, android.R.id.progress);
        // Layer 0 is skipped so the outer capsule keeps the full bounds.
        for (int i = 1; i < 4; i++) {
            barre.setLayerInset(i, marge, marge, marge, marge);
        }
        return barre;
    }

    
    private static GradientDrawable capsule(int hauteur, int couleur, float rayon) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(rayon);
        d.setColor(couleur);
        d.setSize(0, hauteur);
        return d;
    }

    public static LayerDrawable pisteTelephone(int paletteId, int hauteurPx) {
        LayerDrawable barre = piste(paletteId, hauteurPx);
        // Must match the margin in piste, because the inset set there and the height set here
        // together shape the inner layers.
        int marge = (int) (hauteurPx * 4.0f / 26.0f);
        if (marge < 2) {
            marge = 2;
        }
        // Couches centrées verticalement ; seules les couches intérieures sont réduites de la marge
        for (int i = 0; i < 4; i++) {
            // Explicit heights with vertical centring keep the track thin when the view is taller
            // than hauteurPx. Inner layers lose 2 × marge, with a floor of 1 px; for example, 26
            // px gives 18.
            barre.setLayerGravity(i, Gravity.CENTER_VERTICAL);
            int hautCouche;
            if (i == 0) {
                hautCouche = hauteurPx;
            } else {
                hautCouche = hauteurPx - (marge * 2);
                if (hautCouche < 1) {
                    hautCouche = 1;
                }
            }
            barre.setLayerHeight(i, hautCouche);
        }
        return barre;
    }

    public static Drawable curseurTelephone(int paletteId, int tailleActuelle) {
        int repose = tailleActuelle;
        // Multiplies before dividing in integer arithmetic: 28 gives 34 and 14 gives 17.
        int focus = tailleActuelle * 34 / 28;
        StateListDrawable sl = new StateListDrawable();
        // The focused state is added first because StateListDrawable uses the first matching
        // entry, and the empty state set matches everything.
        sl.addState(new int[]{android.R.attr.state_focused}, new CurseurJeu(paletteId, focus, true));
        sl.addState(new int[]{}, new CurseurJeu(paletteId, repose, false));
        return sl;
    }

    public static int hauteurPiste(int hauteurEcranPx) {
        // Track height is 14/720 of the screen height with a floor of 10 px: 1080 gives 21, and
        // 480 gives 9.33, truncated to 9 and raised to 10.
        int hauteur = (int) (hauteurEcranPx * 14.0f / 720.0f);
        if (hauteur < 10) {
            hauteur = 10;
        }
        return hauteur;
    }

    
    public static void pastille(TextView textView, int paletteId, int hauteurPx) {
        PaletteBoutons.Palette palette = PaletteBoutons.INSTANCE.palette(paletteId);
        // Stroke, corner radius and padding all scale with hauteurPx. For 1080 the stroke is 4 px
        // (4.5 truncated), the radius 32.4 px and the horizontal padding 12 px; the stroke never
        // drops below 2.
        int traitPx = (int) (3.0f * hauteurPx / 720.0f);
        if (traitPx < 2) {
            traitPx = 2;
        }
        GradientDrawable fond = new GradientDrawable();
        fond.setShape(GradientDrawable.RECTANGLE);
        fond.setCornerRadius(hauteurPx * 0.03f);
        fond.setColor(0xFFFFFFFF);
        fond.setStroke(traitPx, palette.getAnneau());
        textView.setBackground(fond);
        textView.setTextColor(palette.getAnneau());
        int padding = (int) (hauteurPx * 0.012f);
        textView.setPadding(padding, 0, padding, 0);
        textView.setGravity(Gravity.CENTER);
    }

    public static int tailleCurseur(int hauteurEcranPx, boolean enFocus) {
        // Thumb size is 28 or 34 px per 720 px of screen height, with a floor of 16. A 720 px
        // screen gives 28 and 34, and a 360 px screen gives 14 and 17, which become 16 and 17.
        int taille = (int) (hauteurEcranPx * (enFocus ? 34.0f : 28.0f) / 720.0f);
        if (taille < 16) {
            taille = 16;
        }
        return taille;
    }

    public static Drawable curseur(int paletteId, int hauteurEcranPx) {
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused}, new CurseurJeu(paletteId, tailleCurseur(hauteurEcranPx, true), true));
        sl.addState(new int[]{}, new CurseurJeu(paletteId, tailleCurseur(hauteurEcranPx, false), false));
        return sl;
    }

    
    /**
     * Round thumb drawn from circles and a vertical gradient. Its size is reported only through
     * the intrinsic width and height, while drawing scales to whatever bounds it is given.
     */
    public static final class CurseurJeu extends Drawable {

        private final PaletteBoutons.Palette palette;
        private final int taille;
        private final boolean enFocus;
        private final Paint peinture;

        public CurseurJeu(int paletteId, int taille, boolean enFocus) {
            this.taille = taille;
            this.enFocus = enFocus;
            this.palette = PaletteBoutons.INSTANCE.palette(paletteId);
            this.peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        public void draw(Canvas canvas) {
            // The radius comes from the actual bounds, not from taille. When focused, the main
            // disc shrinks to 90 % so the white halo, at 0.9r + 0.1r = r, still fits inside the
            // bounds.
            float r = Math.min(getBounds().width(), getBounds().height()) / 2.0f;
            float cx = getBounds().exactCenterX();
            float cy = getBounds().exactCenterY();
            float rPrincipal = enFocus ? (r * 0.90f) : r;

            // Reset on every draw because the same Paint also carries a shader in a later step.
            peinture.reset();
            peinture.setAntiAlias(true);

            // Ombre décalée vers le bas
            peinture.setColor(Color.argb(89, 0, 0, 0));
            // The shadow is the same disc pushed down by 10 % of its radius and drawn first, so
            // the ring covers all of it except its lower edge.
            canvas.drawCircle(cx, cy + (rPrincipal * 0.10f), rPrincipal, peinture);

            // Halo blanc quand le curseur a le focus
            if (enFocus) {
                peinture.setColor(0xFFFFFFFF);
                canvas.drawCircle(cx, cy, rPrincipal + (r * 0.10f), peinture);
            }

            peinture.setColor(palette.getAnneau());
            canvas.drawCircle(cx, cy, rPrincipal, peinture);

            // The gradient disc takes 86 % of the ring radius and leaves a band of ring colour
            // around it. Its stops at 0, 0.55 and 1 run from its top edge to its bottom edge.
            float rGaine = rPrincipal - (rPrincipal * 0.14f);
            Shader gaine = new LinearGradient(
                    cx, cy - rGaine, cx, cy + rGaine,
                    new int[]{palette.getBordureClaire(), palette.getAccent(), palette.getBordureSombre()},
                    new float[]{0.0f, 0.55f, 1.0f},
                    Shader.TileMode.CLAMP);
            peinture.setShader(gaine);
            canvas.drawCircle(cx, cy, rGaine, peinture);
            // Cleared so the white centre that follows is drawn in a flat colour instead of
            // through the gradient.
            peinture.setShader(null);

            peinture.setColor(0xFFFFFFFF);
            // The white centre is 52 % of the gradient radius.
            canvas.drawCircle(cx, cy, rGaine * 0.52f, peinture);
        }

        @Override public void setAlpha(int alpha) {
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * These sizes make the seek bar lay out the thumb at taille × taille.
         */
        @Override public int getIntrinsicWidth() {
            return taille;
        }

        @Override public int getIntrinsicHeight() {
            return taille;
        }
    }
}
