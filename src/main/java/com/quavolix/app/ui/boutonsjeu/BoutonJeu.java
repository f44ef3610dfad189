/*
 * Draws a round, controller-style button entirely in onDraw and ignores the Button background. The
 * layers are a drop shadow, an optional focus halo, a ring, a bevelled rim with highlight arcs, a
 * gradient face and a centred icon, plus a pill label under the disc when focused. Colours come
 * from the PaletteBoutons palette chosen by index. Icons come from IconesJeu and are matched by
 * the button's text. Focus, selectionne, allume and, on phone, the pressed state all trigger
 * invalidate and feed the same onDraw pass. Phone mode replaces proportional sizes with fixed dp
 * sizes from MesuresLecteurTelephone.
 */
package com.quavolix.app.ui.boutonsjeu;

import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.UiKit;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;
import unnamed.ThemeColors;

public final class BoutonJeu extends Button {
    /**
     * Phone mode uses fixed dp sizes and press feedback, and never draws the label.
     */
    private final boolean telephone;
    /**
     * When true and not on phone, the disc sits at 40 % of the height, which leaves room below for
     * the focus label.
     */
    private final boolean avecEtiquette;
    /**
     * A principal button gets a disc up to 1.24 times larger, capped at 92 % of the view width.
     */
    private final boolean principal;
    private final PaletteBoutons.Palette palette;
    /**
     * A single Paint is reused for every layer; each section resets it or sets what it needs, so a
     * new layer must not rely on settings left by an earlier one.
     */
    private final Paint peinture;
    /**
     * Scratch rectangle reused for the highlight arcs and the label pill, so onDraw allocates no
     * RectF.
     */
    private final RectF zone;
    /**
     * Lit state gives the face and icon the same highlighted colours as focus, but without the
     * halo, white ring, scale or label.
     */
    private boolean allume;
    /**
     * Selected counts as focused in onDraw: halo, white ring, 1.1 scale and label.
     */
    private boolean selectionne;
    public static final float COTE_SUR_720 = 68.0F;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /** Côté du bouton en pixels : COTE_SUR_720 rapporté à une hauteur de 720. */
        public final int cote(UiKit kit) {
            // COTE_SUR_720 / 720 gives the side as a fraction of a 720 reference, about 0.094,
            // which is passed to kit.vh; the result then goes through kit.touch.
            return kit.touch(kit.vh(BoutonJeu.COTE_SUR_720 / 720.0F));
        }

        /** Hauteur d'une case : cote × 1.4. */
        public final int hauteurCase(UiKit kit) {
            // Example: a side of 68 px gives 95.2, and the int cast truncates it to 95.
            return (int) ((float) cote(kit) * 1.4F);
        }

        private Companion() {}
    }

    public BoutonJeu(android.content.Context context, int indexPalette, boolean principal, boolean avecEtiquette, boolean telephone) {
        super(context);
        this.principal = principal;
        this.avecEtiquette = avecEtiquette;
        this.telephone = telephone;
        this.palette = PaletteBoutons.INSTANCE.palette(indexPalette);
        this.peinture = new Paint(1);
        this.zone = new RectF();
        // Background, animator, elevation, padding and minimum sizes are all removed, because
        // onDraw paints everything and the layout alone decides the size.
        this.setBackground((android.graphics.drawable.Drawable)null);
        this.setAllCaps(false);
        this.setStateListAnimator((StateListAnimator)null);
        this.setElevation(0.0F);
        this.setPadding(0, 0, 0, 0);
        this.setMinHeight(0);
        this.setMinimumHeight(0);
        this.setMinWidth(0);
        this.setMinimumWidth(0);
    }

    public final boolean getSelectionne() {
        return this.selectionne;
    }

    public final void setSelectionne(boolean value) {
        this.selectionne = value;
        // invalidate makes the next onDraw use the new flag; setAllume does the same.
        this.invalidate();
    }

    public final boolean getAllume() {
        return this.allume;
    }

    public final void setAllume(boolean value) {
        this.allume = value;
        this.invalidate();
    }

    private final float dpPx(int dp) {
        // Converts dp to px with the display density; for example, 40 dp at density 2.0 gives 80
        // px.
        return (float)dp * this.getResources().getDisplayMetrics().density;
    }

    /** Téléphone seulement : redessine à chaque changement d'état (appui). */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // Only phone mode reads isPressed in onDraw, so other modes skip this redraw.
        if (telephone) {
            invalidate();
        }
    }

    /** Retire le clip des enfants et du padding sur au plus 4 parents : le dessin
     * déborde de la vue (mise à l'échelle au focus, étiquette). */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent p = this.getParent();
        int n = 0;
        // The walk stops at the first parent that is not a ViewGroup, or after four levels.
        while (p instanceof ViewGroup && n < 4) {
            ((ViewGroup)p).setClipChildren(false);
            ((ViewGroup)p).setClipToPadding(false);
            p = ((ViewGroup)p).getParent();
            ++n;
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        this.invalidate();
    }

    private final void dessinerIcone(Canvas canvas, float cx, float cy, float taille, int couleur) {
        CharSequence texte = this.getText();
        String symbole = texte != null ? texte.toString() : null;
        // A null text becomes an empty glyph, so pourGlyphe and drawText always receive a string.
        if (symbole == null) {
            symbole = "";
        }

        IconesJeu.Icone it = IconesJeu.INSTANCE.pourGlyphe(symbole);
        float demi;
        // When there is no vector icon for the glyph, the text itself is drawn bold at 0.9 of the
        // icon size, with the baseline lowered by 0.32 of the size so it looks vertically centred.
        if (it == null) {
            this.peinture.reset();
            this.peinture.setAntiAlias(true);
            this.peinture.setColor(couleur);
            this.peinture.setTextAlign(Align.CENTER);
            this.peinture.setTypeface(Typeface.DEFAULT_BOLD);
            this.peinture.setTextSize(0.9F * taille);
            canvas.drawText(symbole, cx, cy + 0.32F * taille, this.peinture);
        } else {
            // Icon paths use a 24-unit grid. For example, taille 48 gives echelle 2. The translate
            // runs before the scale, so it is in pixels and puts the grid's corner at (cx - 24, cy
            // - 24), which centres the icon.
            float echelle = taille / 24.0F;
            canvas.save();
            demi = taille / 2.0F;
            canvas.translate(cx - demi, cy - demi);
            canvas.scale(echelle, echelle);
            IconesJeu.Dessin dessin = IconesJeu.INSTANCE.dessin(it);
            Iterator traits = dessin.getTraits().iterator();

            while(traits.hasNext()) {
                IconesJeu.Trait trait = (IconesJeu.Trait)traits.next();
                this.peinture.reset();
                this.peinture.setAntiAlias(true);
                this.peinture.setColor(couleur);
                // Opacity from 0 to 1 becomes an alpha from 0 to 255; it is set after setColor so
                // it overrides the colour's own alpha.
                this.peinture.setAlpha((int)(trait.getOpacite() * 255.0F));
                // A trait can be filled, stroked, or both; the stroke width is in grid units and
                // grows with the canvas scale.
                if (trait.getRempli()) {
                    this.peinture.setStyle(Style.FILL);
                    canvas.drawPath(trait.getChemin(), this.peinture);
                }

                if (trait.getEpaisseur() > 0.0F) {
                    this.peinture.setStyle(Style.STROKE);
                    this.peinture.setStrokeWidth(trait.getEpaisseur());
                    this.peinture.setStrokeCap(Cap.ROUND);
                    this.peinture.setStrokeJoin(Join.ROUND);
                    canvas.drawPath(trait.getChemin(), this.peinture);
                }
            }

            Iterator textes = dessin.getTextes().iterator();

            while(textes.hasNext()) {
                IconesJeu.Texte txt = (IconesJeu.Texte)textes.next();
                this.peinture.reset();
                this.peinture.setAntiAlias(true);
                this.peinture.setColor(couleur);
                this.peinture.setTextAlign(Align.CENTER);
                this.peinture.setTypeface(Typeface.DEFAULT_BOLD);
                this.peinture.setTextSize(txt.getTaille());
                if (telephone) {
                    // Téléphone : texte à 12 sp (mis à l'échelle du thème), ramené
                    // dans le repère de l'icône et recentré verticalement.
                    float sp = MesuresLecteurTelephone.INSTANCE.tailleSp(12.0F, AppTheme.INSTANCE.getTextScale());
                    float px = TypedValue.applyDimension(2, sp, this.getResources().getDisplayMetrics());
                    // Dividing by echelle cancels the icon scale, so the text is drawn at the
                    // computed pixel size.
                    float taillePx = px / echelle;
                    this.peinture.setTextSize(taillePx);
                    canvas.drawText(
                        txt.getTexte(),
                        txt.getX(),
                        txt.getY() - txt.getTaille() * 0.35f + taillePx * 0.35f,
                        this.peinture
                    );
                } else {
                    canvas.drawText(txt.getTexte(), txt.getX(), txt.getY(), this.peinture);
                }
            }

            canvas.restore();
        }
    }

    private final void dessinerEtiquette(Canvas canvas, float cx, float top, float taille, float largeur) {
        Object tag = this.getTag();
        String depuisTag;
        if (tag instanceof String) {
            depuisTag = (String)tag;
        } else {
            depuisTag = null;
        }

        // The label comes from a String tag, or else from the content description. Null becomes
        // empty, whitespace is stripped, and an empty label draws nothing.
        String brut = depuisTag;
        if (brut == null) {
            CharSequence description = this.getContentDescription();
            brut = description != null ? description.toString() : null;
        }

        String label = StringUtils.trim(brut != null ? brut : "").toString();
        if (label.length() != 0) {
            this.peinture.reset();
            this.peinture.setAntiAlias(true);
            this.peinture.setTypeface(Typeface.DEFAULT_BOLD);
            this.peinture.setTextSize(0.2F * taille);
            this.peinture.setTextAlign(android.graphics.Paint.Align.CENTER);
            // The allowed width is the larger of 1.8 × view width and 2.4 × disc size, so the pill
            // may extend past the view.
            float largeurMax = Math.max(1.8F * largeur, 2.4F * taille);

            // The loop shortens the label until the text plus 0.34 × taille of padding fits. Each
            // pass rebuilds it from a prefix two characters shorter, with trailing whitespace
            // removed and '…' appended. The length > 3 guard ends the loop even if the label still
            // overflows.
            while(label.length() > 3 && this.peinture.measureText(label) > largeurMax - 0.34F * taille) {
                label = ThemeColors.concat(StringUtils.trimEnd(StringUtils.take(Math.max(0, label.length() - 2), label)).toString(), "…");
            }

            float larg = this.peinture.measureText(label) + 0.34F * taille;
            // The pill height is 0.42 × taille and the corner radius is half of that, so both ends
            // are full semicircles.
            float haut = 0.42F * taille;
            this.zone.set(cx - larg / (float)2, top, cx + larg / (float)2, top + haut);
            this.peinture.setStyle(Style.FILL);
            this.peinture.setColor(this.palette.getAccent());
            canvas.drawRoundRect(this.zone, haut / (float)2, haut / (float)2, this.peinture);
            this.peinture.setStyle(Style.STROKE);
            this.peinture.setStrokeWidth(0.036F * taille);
            this.peinture.setColor(this.palette.getAnneau());
            canvas.drawRoundRect(this.zone, haut / (float)2, haut / (float)2, this.peinture);
            this.peinture.setStyle(Style.FILL);
            this.peinture.setColor(this.palette.getSurCouleur());
            // The baseline sits 0.07 × taille below the pill's middle so the bold text looks
            // centred.
            canvas.drawText(label, cx, top + haut / (float)2 + 0.07F * taille, this.peinture);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = (float)this.getWidth();
        float h = (float)this.getHeight();
        // A view that is not yet laid out, with zero width or height, draws nothing.
        if (!(w <= 0.0F) && !(h <= 0.0F)) {
            float coreRatio;
            // Example with w = 100 and h = 140: with a label, coreRatio is min(84, 93.4) = 84; a
            // principal button then gets min(104.2, 92) = 92.
            if (this.avecEtiquette) {
                coreRatio = Math.min(w * 0.84F, h * 0.667F);
            } else {
                coreRatio = Math.min(w, h) * 0.86F;
            }

            float cote;
            if (this.principal) {
                cote = Math.min(coreRatio * 1.24F, w * 0.92F);
            } else {
                cote = coreRatio;
            }

            float taille = cote;
            if (this.telephone) {
                // Téléphone : diamètre du disque fixé en dp.
                taille = this.dpPx(MesuresLecteurTelephone.INSTANCE.disqueDp(this.principal));
            }

            float cx = w / 2.0F;
            // With a label, the disc centre sits at 40 % of the height to free the space below; on
            // phone it stays centred.
            float cy = this.avecEtiquette && !this.telephone ? h * 0.4F : h / 2.0F;
            boolean focus = this.isFocused() || this.selectionne;
            // The 1.1 scale around the disc centre makes the drawing exceed the view bounds, which
            // is why onAttachedToWindow turns off clipping in the parents.
            float s = focus || this.telephone && this.isPressed() ? 1.1F : 1.0F;
            float r = taille / 2.0F;
            canvas.save();
            canvas.scale(s, s, cx, cy);
            this.peinture.reset();
            this.peinture.setAntiAlias(true);
            // The shadow is black at alpha 89 of 255, offset downward by 0.07 × taille.
            this.peinture.setColor(Color.argb(89, 0, 0, 0));
            canvas.drawCircle(cx, cy + 0.07F * taille, r, this.peinture);
            this.peinture.setAlpha(255);
            float ln;
            if (focus) {
                ln = 1.45F * r;
                // The halo reaches 1.45 × r. Masking with 0xFFFFFF clears the alpha byte of the
                // halo colour, so the gradient fades from solid at 55 % of that radius to
                // transparent at the edge.
                this.peinture.setShader(new RadialGradient(cx, cy, ln, new int[]{this.palette.getHalo(), this.palette.getHalo() & 16777215}, new float[]{0.55F, 1.0F}, TileMode.CLAMP));
                canvas.drawCircle(cx, cy, ln, this.peinture);
                this.peinture.setShader((Shader)null);
            }

            this.peinture.setColor(this.palette.getAnneau());
            canvas.drawCircle(cx, cy, r, this.peinture);
            this.peinture.setAlpha(255);
            if (focus) {
                this.peinture.setStyle(Style.STROKE);
                this.peinture.setStrokeWidth(0.06F * taille);
                // -1 is opaque white; the focus stroke is centred 0.03 × taille outside the ring.
                this.peinture.setColor(-1);
                canvas.drawCircle(cx, cy, r + 0.03F * taille, this.peinture);
                this.peinture.setStyle(Style.FILL);
            }

            // The rim radius is r minus 0.034 × taille, shaded from top to bottom: light border,
            // then accent at 55 %, then dark border.
            float bord = r - 0.034F * taille;
            this.peinture.setShader(new LinearGradient(cx, cy - bord, cx, cy + bord, new int[]{this.palette.getBordureClaire(), this.palette.getAccent(), this.palette.getBordureSombre()}, new float[]{0.0F, 0.55F, 1.0F}, TileMode.CLAMP));
            canvas.drawCircle(cx, cy, bord, this.peinture);
            this.peinture.setShader((Shader)null);
            this.peinture.setStyle(Style.STROKE);
            this.peinture.setStrokeWidth(0.026F * taille);
            this.peinture.setStrokeCap(Cap.ROUND);
            ln = bord - 0.013F * taille;
            this.zone.set(cx - ln, cy - ln, cx + ln, cy + ln);
            this.peinture.setColor(Color.argb(115, 255, 255, 255));
            // Android angles run clockwise from 3 o'clock, so 205° to 335° is a light highlight
            // across the top and 25° to 155° is a dark shade across the bottom.
            canvas.drawArc(this.zone, 205.0F, 130.0F, false, this.peinture);
            this.peinture.setColor(Color.argb(46, 0, 0, 0));
            canvas.drawArc(this.zone, 25.0F, 130.0F, false, this.peinture);
            this.peinture.setStyle(Style.FILL);
            // The face radius is 0.84 of the rim; a lit or focused face uses the light-to-accent
            // gradient instead of the palette's face colours.
            float rFond = bord * 0.84F;
            this.peinture.setAlpha(255);
            this.peinture.setShader(!focus && !this.allume ? new LinearGradient(cx, cy - rFond, cx, cy + rFond, this.palette.getFondHaut(), this.palette.getFondBas(), TileMode.CLAMP) : new LinearGradient(cx, cy - rFond, cx, cy + rFond, this.palette.getBordureClaire(), this.palette.getAccent(), TileMode.CLAMP));
            canvas.drawCircle(cx, cy, rFond, this.peinture);
            this.peinture.setShader((Shader)null);
            float iconeTaille;
            if (this.telephone) {
                // Téléphone : taille d'icône fixée en dp.
                iconeTaille = this.dpPx(MesuresLecteurTelephone.INSTANCE.iconeDp(this.principal));
            } else {
                // Off phone, the icon is 44 % of the disc size.
                iconeTaille = 0.44F * taille;
            }

            int couleur = !focus && !this.allume ? this.palette.getIcone() : this.palette.getIconeSelection();
            this.dessinerIcone(canvas, cx, cy, iconeTaille, couleur);
            // The canvas is restored before the label, so the label is not scaled; its top uses r
            // × 1.1 to clear the scaled disc, plus a gap of 0.2 × taille.
            canvas.restore();
            if (focus && this.avecEtiquette && !this.telephone) {
                // Étiquette sous le disque, au focus seulement, hors téléphone.
                this.dessinerEtiquette(canvas, cx, cy + r * 1.1F + 0.2F * taille, taille, w);
            }
        }

    }

    /** Valeurs par défaut selon les bits de masque : 4 → principal=false,
     * 8 → avecEtiquette=true, 0x10 → telephone=false. */
    public BoutonJeu(Context context, int indexPalette, boolean principal, boolean avecEtiquette, boolean telephone, int masque, DefaultConstructorMarker marker) {
        this(context, indexPalette, (masque & 4) != 0 ? false : principal, (masque & 8) != 0 ? true : avecEtiquette, (masque & 0x10) != 0 ? false : telephone);
    }
}
