/*
 * Draws a TV mascot in a fixed design coordinate space, scaled so that the width of its layout box
 * fills the view, and onMeasure derives the height from the same box so the proportions hold.
 * Poses accepted by PoseMascotte.aLaLoupe are handed whole to MascotteLoupe with the same elapsed
 * time, zoom and origin. Any other pose is drawn from time elapsed since construction:
 * PoseMascotte supplies the bounce, antenna angle, blink, mouth, arm points and writing progress,
 * and the notepad, bounced body, legs and pencil are drawn in that order. All helpers share one
 * RectF, one Path and one stroke paint, so each helper sets them afresh before drawing.
 */
package com.quavolix.app.ui.scene;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import com.quavolix.app.dessin.AnimationReglee;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;
import unnamed.MathUtils;
import unnamed.PaintFactory;

/**
 * La mascotte télé : antennes, écran, yeux, bouche selon la pose, bras, jambes et pieds, avec en
 * option un bloc-notes et un crayon. Le dessin se fait dans un repère fixe mis à l'échelle de la
 * largeur de la vue.
 */
public final class MascotteTele extends View {

    /** Pose courante ; certaines poses se dessinent à la loupe. */
    private PoseMascotte.Pose pose = PoseMascotte.Pose.REPOS;

    /** Décalage des pupilles. */
    private PoseMascotte.Regard regard = PoseMascotte.Regard.Companion.getDROIT();

    /** Affiche le bloc-notes et le crayon ; change l'emprise mesurée. */
    private boolean blocNotes;

    /** Les lignes du bloc et la pointe du crayon suivent l'écriture animée. */
    private boolean ecrit;

    private boolean contour;

    /** Antennes et pieds aux couleurs « looping ». */
    private boolean couleursLooping;

    /**
     * Read through a lambda when the animation calls it, so a later setDecor takes effect without
     * rebuilding the animation.
     */
    private boolean decor;

    /** Instant de référence de l'animation. */
    private final long origine = SystemClock.uptimeMillis();

    /**
     * The last callback invalidates the view and returns Unit.INSTANCE because it is passed as a
     * Kotlin function type that needs a return value.
     */
    private final AnimationReglee animation = new AnimationReglee(
            this, "Zapéo", () -> 0L, () -> decor, () -> {
                invalidate();
                return Unit.INSTANCE;
            });

    /**
     * Fill paints with fixed colours; where a step changes the alpha or colour of a shared one, it
     * puts the old value back afterwards.
     */
    private final Paint blanc = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFFF8FAFC);
    private final Paint gris = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFFE2E8F0);
    private final Paint nuit = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFF1E1B4B);
    private final Paint rose = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFFF472B6);
    private final Paint bleu = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFF60A5FA);
    /**
     * Single stroke paint for every line and curve; each step sets its width and colour just
     * before drawing because the previous step left them changed.
     */
    private final Paint trait = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint papier = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFFFDE68A);
    private final Paint pince = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFF94A3B8);
    private final Paint bois = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFFF59E0B);
    private final Paint peau = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFFFCD9A8);
    /**
     * Reused on every frame to avoid allocating in onDraw; each use starts with set or reset.
     */
    private final RectF rect = new RectF();
    private final Path chemin = new Path();
    /**
     * Used directly as fills for the feet and antenna tips, and as a colour source for the antenna
     * stems.
     */
    private final Paint roseLooping = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFFE0338A);
    private final Paint bleuLooping = PaintFactory.create(Paint.ANTI_ALIAS_FLAG, 0xFF26B0F0);

    public MascotteTele(Context context) {
        super(context);
        // Only the style, cap and join are fixed here; width and colour change per drawing step.
        trait.setStyle(Paint.Style.STROKE);
        trait.setStrokeCap(Paint.Cap.ROUND);
        trait.setStrokeJoin(Paint.Join.ROUND);
    }

    public final boolean getBlocNotes() { return blocNotes; }
    public final boolean getContour() { return contour; }
    public final boolean getCouleursLooping() { return couleursLooping; }
    public final boolean getDecor() { return decor; }
    public final boolean getEcrit() { return ecrit; }
    public final PoseMascotte.Pose getPose() { return pose; }
    public final PoseMascotte.Regard getRegard() { return regard; }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        animation.verifier();
    }

    @Override public void onDetachedFromWindow() {
        animation.quitter();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas c) {
        // Loupe poses draw nothing here and return early; their zoom uses the 172-unit width from
        // getLargeur.
        if (PoseMascotte.INSTANCE.aLaLoupe(pose)) {
            MascotteLoupe.INSTANCE.dessiner(
                    this, c, SystemClock.uptimeMillis() - origine,
                    (float) getWidth() / getLargeur(), getGauche(), haut);
            return;
        }
        long instant = SystemClock.uptimeMillis() - origine;
        // Mise à l'échelle de la largeur, puis origine ramenée au coin haut-gauche de l'emprise.
        float zoom = (float) getWidth() / getLargeur();
        // Paired with the restore at the very end of onDraw.
        c.save();
        c.scale(zoom, zoom);
        c.translate(-getGauche(), -haut);

        // Computed once per frame because it feeds both the notepad lines and the pencil tip.
        PoseMascotte.Ecriture ecriture = PoseMascotte.INSTANCE.ecriture(instant);
        if (blocNotes) {
            // Sans écriture animée, les quatre lignes sont entièrement tracées.
            final java.util.List<Float> lignes = ecrit
                    ? ecriture.getLignes()
                    : new ArrayList<>(Arrays.asList(1F, 1F, 1F, 1F));
            bloc(c, lignes);
        }
        // Everything from the antennas down to the arms bounces together; the restore before the
        // legs ends the bounce.
        c.save();
        c.translate(0F, PoseMascotte.INSTANCE.rebond(instant));
        // Antennes, pivotant autour du haut de la télé.
        c.save();
        // Angle in degrees from PoseMascotte.antenne.
        c.rotate(PoseMascotte.INSTANCE.antenne(instant), 60F, 30F);
        trait.setStrokeWidth(4F);
        // Stems copy the looping paint's colour, while the tips below use the foot paints so they
        // match the feet.
        trait.setColor(couleursLooping ? roseLooping.getColor() : 0xFFE2E8F0);
        c.drawLine(48F, 30F, 36F, 8F, trait);
        trait.setColor(couleursLooping ? bleuLooping.getColor() : 0xFFE2E8F0);
        c.drawLine(72F, 30F, 84F, 8F, trait);
        c.drawCircle(36F, 8F, 5F, getPiedGauche());
        c.drawCircle(84F, 8F, 5F, getPiedDroit());
        c.restore();

        // Boîtier et écran.
        rect.set(14F, 28F, 106F, 98F);
        // Body first, then the screen on top of it.
        c.drawRoundRect(rect, 18F, 18F, blanc);
        rect.set(24F, 38F, 96F, 84F);
        c.drawRoundRect(rect, 11F, 11F, nuit);

        // Yeux, écrasés verticalement pour le clignement.
        c.save();
        // A factor of 1 leaves the eyes open; smaller factors flatten them toward y = 58.
        c.scale(1F, PoseMascotte.INSTANCE.clignement(instant), 60F, 58F);
        c.drawCircle(48F, 56F, 6F, blanc);
        c.drawCircle(72F, 56F, 6F, blanc);
        // Pupils (radius 3) move by the gaze offset inside the white eyes (radius 6).
        c.drawCircle(48F + regard.getDx(), 56F + regard.getDy(), 3F, nuit);
        c.drawCircle(72F + regard.getDx(), 56F + regard.getDy(), 3F, nuit);
        c.restore();

        // The worried pose replaces the mouth from PoseMascotte with its own brows, wavy mouth and
        // badge.
        if (pose == PoseMascotte.Pose.INQUIET) {
            inquiet(c);
        } else {
            // Needs at least three points: start, control and end of one quadratic curve.
            java.util.List<PoseMascotte.Point> bouche = PoseMascotte.INSTANCE.bouche(pose);
            chemin.reset();
            chemin.moveTo(bouche.get(0).getX(), bouche.get(0).getY());
            chemin.quadTo(bouche.get(1).getX(), bouche.get(1).getY(), bouche.get(2).getX(), bouche.get(2).getY());
            trait.setStrokeWidth(3F);
            trait.setColor(0xFFFFFFFF);
            c.drawPath(chemin, trait);
        }
        // Cheeks use alpha 180, and alpha goes back to 255 because the same paint fills the left
        // foot, the antenna tip and the pencil eraser.
        rose.setAlpha(180);
        c.drawCircle(38F, 68F, 3.5F, rose);
        c.drawCircle(82F, 68F, 3.5F, rose);
        rose.setAlpha(255);

        trace(PoseMascotte.INSTANCE.brasDroit(pose, instant), 6F, 0xFFF8FAFC, c);
        // The tip follows the writing only when the notepad is shown and writing is on; otherwise
        // it stays at the fixed CRAYON_POSE point.
        PoseMascotte.Point pointe = blocNotes && ecrit
                ? ecriture.getPointe()
                : PoseMascotte.INSTANCE.getCRAYON_POSE();
        if (blocNotes) {
            // Le bras gauche tient le crayon.
            chemin.reset();
            // Three points from the tip: start, control and end of the curved arm.
            java.util.List<PoseMascotte.Point> gauche = PoseMascotte.INSTANCE.brasGauche(pointe);
            chemin.moveTo(gauche.get(0).getX(), gauche.get(0).getY());
            chemin.quadTo(gauche.get(1).getX(), gauche.get(1).getY(), gauche.get(2).getX(), gauche.get(2).getY());
            trait.setStrokeWidth(6F);
            trait.setColor(0xFFF8FAFC);
            c.drawPath(chemin, trait);
        } else if (pose == PoseMascotte.Pose.JOIE) {
            trace(Arrays.asList(
                    new PoseMascotte.Point(16F, 66F), new PoseMascotte.Point(4F, 48F),
                    new PoseMascotte.Point(0F, 30F)), 6F, 0xFFF8FAFC, c);
        } else {
            trace(Arrays.asList(
                    new PoseMascotte.Point(16F, 72F), new PoseMascotte.Point(2F, 82F)),
                    6F, 0xFFF8FAFC, c);
        }

        c.restore();

        // Jambes et pieds, hors du rebond.
        rect.set(38F, 96F, 47F, 118F);
        c.drawRoundRect(rect, 4.5F, 4.5F, gris);
        rect.set(73F, 96F, 82F, 118F);
        c.drawRoundRect(rect, 4.5F, 4.5F, gris);
        rect.set(31F, 115F, 49F, 125F);
        c.drawOval(rect, getPiedGauche());
        rect.set(71F, 115F, 89F, 125F);
        c.drawOval(rect, getPiedDroit());

        // Drawn last, outside the bounce, so it sits over the body and feet.
        if (blocNotes) crayon(c, pointe);
        c.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int largeur = MeasureSpec.getSize(widthMeasureSpec);
        // Height keeps the box ratio; for example a 260 px width gives 260 * 140 / 130 = 280 px,
        // and with the notepad 420 * 150 / 210 = 300 px, truncated to int.
        setMeasuredDimension(largeur, (int) (largeur * getHauteur() / getLargeur()));
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        animation.verifier();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        animation.verifier();
    }

    /**
     * getGauche, getLargeur and getHauteur all depend on this flag, so both a new layout and a
     * redraw are needed.
     */
    public final void setBlocNotes(boolean value) {
        blocNotes = value;
        // L'emprise change, donc la hauteur mesurée aussi.
        requestLayout();
        invalidate();
    }

    public final void setContour(boolean value) { contour = value; }
    public final void setCouleursLooping(boolean value) { couleursLooping = value; }
    public final void setDecor(boolean value) { decor = value; }
    public final void setEcrit(boolean value) { ecrit = value; }
    public final void setPose(PoseMascotte.Pose value) { pose = value; requestLayout(); }
    public final void setRegard(PoseMascotte.Regard value) { regard = value; }

    /**
     * Expects at least four progress values, one per line; the paper spans x = -50 to 4, to the
     * left of the body.
     */
    private void bloc(Canvas c, java.util.List<Float> lignes) {
        rect.set(-50F, 66F, 4F, 128F);
        c.drawRoundRect(rect, 5F, 5F, papier);
        rect.set(-32F, 62F, -14F, 70F);
        c.drawRoundRect(rect, 2F, 2F, pince);
        // Chaque ligne est tracée en proportion de son avancement (0 à 1).
        trait.setStrokeWidth(2.6F);
        trait.setColor(PaletteScene.ENCRE);
        // End x of each fully drawn line; every line starts at x = -43, and the rows sit at y =
        // 82, 93, 104 and 115.
        final float[] longueurs = new float[] { -4F, -4F, -4F, -22F };
        for (int i = 0; i < longueurs.length; i++) {
            float y = 82F + 11F * i;
            float fin = -43F + (longueurs[i] + 43F) * MathUtils.clamp(lignes.get(i), 0F, 1F);
            // Zero or negative progress skips the line, because a zero-length stroke with a round
            // cap would still leave a dot.
            if (lignes.get(i) > 0F) {
                c.drawLine(-43F, y, fin, y, trait);
            }
        }
    }

    /**
     * After the translate and the 35° rotation, the lead point is local (0, 0) and the pencil
     * extends toward negative y: cone from -7 to 0, wood from -30 to -7, eraser from -34 to -29.5.
     */
    private void crayon(Canvas c, PoseMascotte.Point at) {
        c.save();
        // Crayon incliné, la mine posée sur le point donné.
        c.translate(at.getX(), at.getY());
        c.rotate(35F);
        rect.set(-3.2F, -30F, 3.2F, -7F);
        c.drawRect(rect, bois);
        rect.set(-3.2F, -34F, 3.2F, -29.5F);
        c.drawRoundRect(rect, 1F, 1F, rose);
        chemin.reset();
        chemin.moveTo(-3.2F, -7F);
        chemin.lineTo(3.2F, -7F);
        chemin.lineTo(0F, 0F);
        chemin.close();
        c.drawPath(chemin, peau);
        chemin.reset();
        chemin.moveTo(-1.1F, -2.4F);
        chemin.lineTo(1.1F, -2.4F);
        chemin.lineTo(0F, 0F);
        chemin.close();
        // The dark lead covers the last 2.4 units of the cone.
        c.drawPath(chemin, nuit);
        c.restore();
    }

    /**
     * Needs a non-empty list; a single point only moves the path, so nothing is drawn.
     */
    private void trace(java.util.List<PoseMascotte.Point> points, float epaisseur, int couleur, Canvas c) {
        chemin.reset();
        chemin.moveTo(points.get(0).getX(), points.get(0).getY());
        for (int i = 1, taille = points.size(); i < taille; i++) {
            chemin.lineTo(points.get(i).getX(), points.get(i).getY());
        }
        trait.setStrokeWidth(epaisseur);
        trait.setColor(couleur);
        c.drawPath(chemin, trait);
    }

    // Sourcils froncés, bouche ondulée et pastille « ! ».
    private void inquiet(Canvas c) {
        trait.setStrokeWidth(3F);
        trait.setColor(0xFFFFFFFF);
        c.drawLine(41F, 43F, 54F, 48F, trait); c.drawLine(79F, 43F, 66F, 48F, trait);
        chemin.reset();
        chemin.moveTo(47F, 76F);
        // Two cubic segments, one arching up and one dipping down, meet at x = 60 to form the
        // wave.
        chemin.cubicTo(51F, 70F, 55F, 70F, 60F, 76F);
        chemin.cubicTo(65F, 82F, 69F, 82F, 73F, 76F);
        c.drawPath(chemin, trait);
        bois.setStyle(Paint.Style.FILL);
        c.drawCircle(104F, 22F, 11F, bois);
        nuit.setTextAlign(Paint.Align.CENTER);
        nuit.setTypeface(Typeface.DEFAULT_BOLD);
        nuit.setTextSize(17F);
        // The text needs white, but this paint also fills the screen and pupils, so its colour is
        // saved and put back; the text settings only affect drawText.
        int couleur = nuit.getColor();
        nuit.setColor(0xFFFFFFFF);
        c.drawText("!", 104F, 28F, nuit);
        nuit.setColor(couleur);
    }

    private float getGauche() {
        // The box starts at -55 with the notepad so that its paper, which starts at x = -50, fits
        // inside.
        return blocNotes ? -55F : -5F;
    }

    private float getHauteur() {
        return blocNotes ? 150F : 140F;
    }

    private float getLargeur() {
        // With the notepad the box spans x = -55 to 155; without it, -5 to 125 for normal poses.
        if (blocNotes) return 210F;
        return PoseMascotte.INSTANCE.aLaLoupe(pose)
                ? 172F : 130F;
    }

    private Paint getPiedDroit() { return couleursLooping ? bleuLooping : bleu; }

    private Paint getPiedGauche() { return couleursLooping ? roseLooping : rose; }

    /**
     * Top of the box in design units, the same for every configuration; the antenna tips reach up
     * to y = 3.
     */
    private final float haut = -10F;

}
