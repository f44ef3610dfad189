/*
 * Draws a thin accent-coloured rounded outline with a soft glow around a chosen card, and shows or
 * hides it while lifting the card. `Companion.poser` builds the frame, turns off clipping on the
 * container and adds the frame with negative margins equal to `getMarge()`, so the view spreads
 * past the card by exactly the band `onDraw` paints into. `Companion.montrer` then toggles the
 * frame and animates the card's scale and elevation together. The frame starts invisible and
 * ignores focus, clicks and accessibility, so only `montrer` makes it appear.
 */
package com.quavolix.app.ui.looping.commun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.quavolix.app.ui.looping.StyleLooping;
import com.quavolix.app.ui.marvin.MarvinVues;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * <b>CadreLooping</b> – un fin contour lumineux, de la teinte d'accent, posé autour de la carte
 * choisie.
 * <p>
 * Son tracé déborde autour de la carte d'une marge donnée par {@link #getMarge()} ; le
 * conteneur doit donc désactiver {@code clipChildren} pour ne pas le rogner – voir
 * {@link Companion#poser}, qui s'en charge.
 * <p>
 * Le halo est imité par plusieurs {@code drawRoundRect} translucides de plus en plus épais,
 * sous un trait net.
 */
public final class CadreLooping extends View {

    /**
     * Corner radius of the card, in px; `onDraw` enlarges it so the outline's corners stay
     * parallel to the card's.
     */
    private final float rayon;
    private final float epaisseur;
    /**
     * Gap between the card edge and the inner edge of the crisp stroke.
     */
    private final float decalage;
    /**
     * Extra glow width on each side of the stroke; the widest halo pass is `epaisseur + 2 * halo`
     * wide.
     */
    private final float halo;
    private final Paint trait;
    /**
     * Reused on every draw so `onDraw` allocates nothing.
     */
    private final RectF boite = new RectF();
    /**
     * Read once at construction, so a later theme change does not recolour an existing frame.
     */
    private final int accent;

    public CadreLooping(@NonNull Context context, float rayon, float epaisseur, float decalage, float halo) {
        super(context);
        this.rayon = rayon;
        this.epaisseur = epaisseur;
        this.decalage = decalage;
        this.halo = halo;
        this.trait = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        this.trait.setStyle(android.graphics.Paint.Style.STROKE);
        this.accent = StyleLooping.INSTANCE.accent(context);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Caché tant que montrer() ne l'affiche pas.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Débordement du cadre autour de la carte, en pixels : décalage, épaisseur du trait et halo.
     */
    public float getMarge() {
        // With `decalage` 5, `epaisseur` 4 and `halo` 12 the margin is 21 px, which `poser` turns
        // into negative layout margins.
        return decalage + epaisseur + halo;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        float marge = getMarge();
        float moitieTrait = epaisseur / 2f;
        // Puts the stroke centre `decalage + epaisseur/2` outside the card edge. With 5, 4, 12:
        // marge 21 and insert 14, so the centre sits 7 px outside the card, and the widest halo
        // pass (28 px, half 14) reaches exactly the view edge.
        float insert = marge - decalage - moitieTrait;
        // The radius grows by the same distance the stroke centre lies outside the card, so the
        // curves are concentric.
        float rayonReel = rayon + decalage + moitieTrait;
        // Halo progressif : quelques contours semi-transparents d'autant plus épais qu'on
        // s'éloigne du trait net.
        int etapes = 5;
        // Goes from widest to narrowest, so each thinner, more opaque pass lands on top. `i`=5
        // gives alpha 18 and width `epaisseur + 2*halo`; `i`=1 gives alpha 66 and width `epaisseur
        // + 0.4*halo`.
        for (int i = etapes; i > 0; i--) {
            // `setColor` replaces the alpha with the colour's own, so `setAlpha` has to come after
            // it on every pass.
            trait.setColor(accent);
            trait.setAlpha(18 + (etapes - i) * 12);
            trait.setStrokeWidth(epaisseur + (i / (float) etapes) * 2f * halo);
            boite.set(insert, insert, getWidth() - insert, getHeight() - insert);
            canvas.drawRoundRect(boite, rayonReel, rayonReel, trait);
        }
        // The colour is still the accent from the loop; only alpha and width change for the sharp
        // stroke.
        trait.setAlpha(255);
        trait.setStrokeWidth(epaisseur);
        boite.set(insert, insert, getWidth() - insert, getHeight() - insert);
        canvas.drawRoundRect(boite, rayonReel, rayonReel, trait);
    }

    @NonNull
    public static final Companion Companion = new Companion(null);

    /**
     * Scale applied to the card while the frame is shown, a 5% enlargement.
     */
    public static final float ECHELLE = 1.05f;

    /** Voir {@link Companion#poser}. */
    public static CadreLooping poser(@NonNull FrameLayout frameLayout, @NonNull MarvinVues marvin, int rayon) {
        return Companion.poser(frameLayout, marvin, rayon);
    }

    /** Voir {@link Companion#montrer}. */
    public static void montrer(@NonNull View vue, @NonNull CadreLooping cadre, boolean visible, @NonNull MarvinVues marvin) {
        Companion.montrer(vue, cadre, visible, marvin);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The scale animates over 120 ms in both
         * directions, and the translation Z raises the card by 8 units when shown and resets it to
         * 0 when hidden.
         */
        public final void montrer(@NonNull View vue, @NonNull CadreLooping cadre, boolean visible, @NonNull MarvinVues marvin) {
            cadre.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            float echelle = CadreLooping.ECHELLE;
            vue.animate().scaleX(visible ? echelle : 1.0f).scaleY(visible ? echelle : 1.0f).setDuration(120L).start();
            float hauteur;
            if (visible) {
                hauteur = marvin.px(8);
            } else {
                hauteur = 0.0f;
            }
            vue.setTranslationZ(hauteur);
        }

        @NonNull
        public final CadreLooping poser(@NonNull FrameLayout frameLayout, @NonNull MarvinVues marvin, int rayon) {
            // Stroke width and offset are kept at 2 px or more so they stay visible when `px`
            // returns very small values.
            CadreLooping cadre = new CadreLooping(frameLayout.getContext(), marvin.px(rayon),
                    Math.max(2.0f, marvin.px(4)), Math.max(2.0f, marvin.px(5)), marvin.px(12));
            // Without these two calls the container would clip the frame at its bounds and the
            // negative margins would hide the glow.
            frameLayout.setClipChildren(false);
            frameLayout.setClipToPadding(false);
            // The cast drops the fraction, e.g. 21.6 becomes 21, so the layout band can be
            // slightly narrower than the drawn one.
            int marge = (int) cadre.getMarge();
            // -1 is `MATCH_PARENT`; with the margins subtracted, the frame covers the container
            // plus `marge` on every side.
            FrameLayout.LayoutParams parametres = new FrameLayout.LayoutParams(-1, -1);
            parametres.setMargins(-marge, -marge, -marge, -marge);
            frameLayout.addView(cadre, parametres);
            return cadre;
        }

        /**
         * Only used to build the static `Companion` instance; the marker is ignored.
         */
        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }
    }
}
