/*
 * Draws an electric cord along a path supplied in this view's coordinates: a dark sheath, a
 * brighter gradient core on top and, optionally, three copper strands at the end. `poser` stores
 * the path, measures it with `PathMeasure` and places the light point. An `AnimationReglee` then
 * calls `placerPoint` periodically, and `placerPoint` asks `RegleCourant` for a position and an
 * opacity in units from the elapsed time. The point is a child `PointLumineux` view moved by
 * translation, so its motion does not redraw the cord itself. The lifecycle callbacks keep the
 * animation informed of attach, detach and visibility changes.
 */
package com.quavolix.app.ui.looping.commun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavolix.app.dessin.AnimationReglee;
import com.quavolix.app.petitebox.PetiteBox;
import com.quavolix.app.ui.looping.StyleLooping;
import com.quavolix.app.ui.marvin.MarvinVues;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.PaintFactory;
import kotlin.Unit;

/**
 * <b>FilElectrique</b> – un cordon électrique dessiné le long d'un chemin : une gaine sombre,
 * une âme lumineuse en dégradé de la teinte d'accent et, au choix, un bout dénudé en brins
 * cuivrés.
 * <p>
 * Un point lumineux voyage <b>dans le fil</b> : sa position vient de la longueur du chemin
 * lui-même ({@link PathMeasure}), de sorte qu'il suit toutes les courbes du cordon.
 * <p>
 * Le chemin est exprimé dans le repère de cette vue.
 */
public final class FilElectrique extends FrameLayout {

    private final MarvinVues vues;

    /** Taille d'une unité, en px : {@link RegleCourant} travaille en unités. */
    private final float unite;
    /** Teinte prise sur le thème au montage. */
    private final int accent;
    /** Une période du dégradé de l'âme, en px. */
    private final float periodePx;
    /** Dessine le bout dénudé du fil. */
    private final boolean boutDenude;

    /** Gaine sombre dessous, âme lumineuse dessus. */
    private final Paint gaine;
    /**
     * The core stroke is narrower than the sheath (4 vs 9 units), so the sheath shows as a dark
     * border on both sides.
     */
    private final Paint trait;
    /** Halo blanc au bout du fil. */
    private final Paint lueur;
    /** Les brins cuivrés du bout. */
    private final Paint cuivre;

    /** Le point qui court le long du fil. */
    @NonNull private final PointLumineux point;
    /**
     * Time base for the point's travel; `uptimeMillis` does not jump when the wall clock is
     * changed.
     */
    private final long origine = SystemClock.uptimeMillis();
    /**
     * Scratch buffers reused by every `getPosTan` call.
     */
    @NonNull private final float[] pos = new float[2];
    @NonNull private final float[] tangente = new float[2];

    /**
     * `chemin`, `mesure` and `longueur` are only set together in `poser`; a length of 0 means
     * nothing is drawn and the point stays hidden.
     */
    @Nullable private Path chemin;
    @Nullable private PathMeasure mesure;
    private float longueur;

    private final float rayonPoint;
    private final float rayonLueur;
    /** Vrai sur une petite box (voir {@link PetiteBox}). */
    private final boolean petiteBox;
    /**
     * Built with a period supplier, a condition that is always true and a step that calls
     * `placerPoint`.
     */
    @NonNull private final AnimationReglee animation;

    public FilElectrique(@NonNull Context context, @NonNull MarvinVues vues, boolean boutDenude,
                         int masque, DefaultConstructorMarker marqueur) {
        // When bit 4 of `masque` is set, `boutDenude` falls back to false.
        this(context, vues, (masque & 4) != 0 ? false : boutDenude);
    }

    /**
     * @param boutDenude dessine le bout du fil dénudé, en brins cuivrés écartés.
     */
    public FilElectrique(@NonNull Context context, @NonNull MarvinVues vues, boolean boutDenude) {
        super(context);
        this.vues = vues;
        this.boutDenude = boutDenude;
        this.unite = vues.getUnite();
        this.accent = StyleLooping.INSTANCE.accent(context);
        // At least 1 px, so the gradient below never gets a zero-length span.
        this.periodePx = Math.max(1f, vues.px(900f));

        gaine = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaine.setStyle(Paint.Style.STROKE);
        gaine.setStrokeCap(Paint.Cap.ROUND);
        gaine.setStrokeJoin(Paint.Join.ROUND);
        gaine.setStrokeWidth(Math.max(3f, vues.px(9f)));
        gaine.setColor(Color.rgb(0x0B, 0x0F, 0x1C));

        trait = new Paint(Paint.ANTI_ALIAS_FLAG);
        trait.setStyle(Paint.Style.STROKE);
        trait.setStrokeCap(Paint.Cap.ROUND);
        trait.setStrokeJoin(Paint.Join.ROUND);
        trait.setStrokeWidth(Math.max(1.5f, vues.px(4f)));
        // Dégradé répété en miroir le long du fil.
        float cycle = periodePx * 0.7f;
        trait.setShader(new LinearGradient(0f, 0f, cycle, cycle,
                RegleCourant.INSTANCE.couleurs(accent), null, Shader.TileMode.MIRROR));

        lueur = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, Color.WHITE);

        cuivre = new Paint(Paint.ANTI_ALIAS_FLAG);
        cuivre.setStyle(Paint.Style.STROKE);
        cuivre.setStrokeCap(Paint.Cap.ROUND);
        cuivre.setColor(Color.rgb(0xE3, 0xA1, 0x5B));

        // Minimum radii in px keep the point and its halo visible when `px` yields tiny values.
        rayonPoint = Math.max(2f, vues.px(4));
        rayonLueur = Math.max(6f, vues.px(14));
        petiteBox = PetiteBox.INSTANCE.actif(context);
        point = new PointLumineux(context, rayonPoint, rayonLueur);

        // Sur une petite box, le point est replacé moins souvent (66 ms au lieu de 40).
        animation = new AnimationReglee(this, "fil électrique", () -> petiteBox ? 66L : 40L,
                () -> true, () -> {
            placerPoint();
            return Unit.INSTANCE;
        });

        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // FrameLayout : le dessin doit être réactivé pour que onDraw soit appelé.
        setWillNotDraw(false);
        // The point view fits the full halo diameter plus 4 px; with `rayonLueur` 14 it is 32 px
        // square.
        int etendue = (int) (rayonLueur * 2f + 4f);
        addView(point, new LayoutParams(etendue, etendue));
        // Stays hidden until `placerPoint` finds a position on a non-empty path.
        point.setVisibility(View.INVISIBLE);
    }

    // ---- Cycle de vie ----

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach or visibility callback hands the decision to run or stop back to
        // `animation`.
        animation.verifier();
    }

    @Override public void onDetachedFromWindow() {
        // The animation is released before the view leaves the window.
        animation.quitter();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        animation.verifier();
    }

    @Override public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        animation.verifier();
    }

    // ---- API ----

    /**
     * Pose le chemin du fil ({@code null} pour l'effacer) et replace le point.
     */
    public void poser(@Nullable Path cheminCordon) {
        chemin = cheminCordon;
        // `forceClosed` is false, so the length is that of the open path as drawn.
        mesure = cheminCordon != null ? new PathMeasure(cheminCordon, false) : null;
        longueur = mesure != null ? mesure.getLength() : 0f;
        invalidate();
        // Placing the point right away avoids leaving it at its old spot until the next animation
        // tick.
        placerPoint();
    }

    // ---- Rendu ----

    @Override public void onDraw(@NonNull Canvas canvas) {
        // Nothing is drawn for a missing or zero-length path.
        if (chemin == null || mesure == null || longueur <= 0f) return;
        // La gaine d'abord, l'âme lumineuse par-dessus.
        canvas.drawPath(chemin, gaine);
        canvas.drawPath(chemin, trait);
        // The strands are drawn after the core, so they sit on top of it.
        if (boutDenude) dessinerBout(canvas, mesure);
    }

    /** Le bout dénudé : trois brins écartés au bout du fil. */
    private void dessinerBout(@NonNull Canvas canvas, @NonNull PathMeasure mesure) {
        // The position and tangent at the full length give the end of the cord and its direction;
        // `atan2` turns the tangent into an angle in radians.
        mesure.getPosTan(longueur, pos, tangente);
        float angle = (float) Math.atan2(tangente[1], tangente[0]);
        float brin = vues.px(16);
        cuivre.setStrokeWidth(Math.max(1.2f, vues.px(2.5f)));
        // The middle strand follows the tangent; the other two are turned by ±0.38 rad, each 16
        // units long.
        for (int i = -1; i <= 1; i++) {
            float a = angle + i * 0.38f;
            canvas.drawLine(pos[0], pos[1],
                    pos[0] + brin * (float) Math.cos(a),
                    pos[1] + brin * (float) Math.sin(a), cuivre);
        }
        // Un halo blanc discret au-delà des brins.
        lueur.setAlpha(50);
        // The halo is centred 1.25 strand lengths beyond the end, e.g. 20 units ahead with 16-unit
        // strands.
        canvas.drawCircle(pos[0] + brin * 1.25f * (float) Math.cos(angle),
                pos[1] + brin * 1.25f * (float) Math.sin(angle), vues.px(10), lueur);
    }

    // ---- Point lumineux ----

    /** Place le point lumineux sur le fil, à sa position courante. */
    private void placerPoint() {
        // Copied to a local so the null check and the use refer to the same measure.
        PathMeasure mesure = this.mesure;
        Float depuis = positionPoint();
        if (mesure == null || depuis == null) {
            point.setVisibility(View.INVISIBLE);
            return;
        }
        // Only the position is needed here, so the tangent output is null.
        mesure.getPosTan(depuis, pos, null);
        // Translation is relative to the child's top-left layout position, so half its size is
        // subtracted to centre it on the path point.
        point.setTranslationX(pos[0] - point.getWidth() / 2f);
        point.setTranslationY(pos[1] - point.getHeight() / 2f);
        // Opacité selon la position le long du fil.
        point.setAlpha(RegleCourant.INSTANCE.opacite(depuis / unite, longueur / unite));
        point.setVisibility(View.VISIBLE);
    }

    /** Position du point le long du fil, en px, ou {@code null} s'il n'y en a pas. */
    @Nullable
    private Float positionPoint() {
        if (longueur <= 0f) {
            return null;
        }
        // Elapsed time and length in units go in and a position in units comes out, multiplied
        // back to px below; a null result hides the point.
        Float position = RegleCourant.INSTANCE.position(SystemClock.uptimeMillis() - origine, longueur / unite);
        if (position != null) {
            return position * unite;
        }
        return null;
    }

    /**
     * Three concentric white discs with alpha 40, 90 and 235: the wide halo, an inner halo at 0.55
     * of its radius, and the core.
     */
    public static final class PointLumineux extends View {
        private final float rayonLueur;
        private final float rayonPoint;
        @NonNull
        private final Paint peinture;

        public PointLumineux(@NonNull Context context, float rayonPoint, float rayonLueur) {
            super(context);
            this.rayonPoint = rayonPoint;
            this.rayonLueur = rayonLueur;
            // Flag 1 is `ANTI_ALIAS_FLAG` and -1 is opaque white as a colour int.
            this.peinture = PaintFactory.create(1, -1);
            setFocusable(false);
            setClickable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public boolean hasOverlappingRendering() {
            // Returning false lets the alpha set by `placerPoint` apply to each disc directly,
            // without an offscreen layer on every frame.
            return false;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            float width = getWidth() / 2.0f;
            float height = getHeight() / 2.0f;
            this.peinture.setAlpha(40);
            canvas.drawCircle(width, height, this.rayonLueur, this.peinture);
            this.peinture.setAlpha(90);
            canvas.drawCircle(width, height, this.rayonLueur * 0.55f, this.peinture);
            this.peinture.setAlpha(235);
            canvas.drawCircle(width, height, this.rayonPoint, this.peinture);
        }
    }
}
