/*
 * Paints the TV mascot on a Canvas from the shapes, angles and offsets that PoseMascotte computes
 * for a pose and an animation time. dessiner is the entry point: it nests canvas transforms for
 * scale and origin, lean and bounce, and calls cadre, ligne, bras and loupe, which draw in
 * whatever transform is current. All Paint, RectF and Path objects are static and shared, so each
 * helper sets stroke width and color just before drawing. Any temporary alpha change is undone
 * afterwards.
 */
package com.quavolix.app.ui.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;

import kotlin.Pair;
import unnamed.PaintFactory;
import unnamed.ArrayUtils;

/**
 * Dessin de la mascotte télé avec sa loupe. Les formes viennent de
 * {@link PoseMascotte} ; la peinture reste ici, avec des <i>paints</i>
 * créés une seule fois.
 */
public final class MascotteLoupe {

    public static final MascotteLoupe INSTANCE = new MascotteLoupe();

    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG; rose is the only fill paint that dessiner changes, and only
     * its alpha, for a short time.
     */
    private static final Paint ecran = PaintFactory.create(1, 0xFFF8FAFC);
    private static final Paint cadreClair = PaintFactory.create(1, 0xFFE2E8F0);
    private static final Paint nuitEcran = PaintFactory.create(1, 0xFF1E1B4B);
    private static final Paint rose = PaintFactory.create(1, 0xFFF472B6);
    private static final Paint bleu = PaintFactory.create(1, 0xFF60A5FA);
    private static final Paint verreLoupe = PaintFactory.create(1, 0xBFE0F2FE);
    private static final Paint contourTrait;
    private static final Paint texteDecor;
    /**
     * These scratch shapes are reused by every call, so their contents last only until the next
     * set or reset.
     */
    private static final RectF rect = new RectF();
    private static final Path chemin = new Path();

    private MascotteLoupe() {
    }

    static {
        Paint p = new Paint(1);
        // This single stroke paint is shared by every outline, line and arc; its round caps and
        // joins give arms and antennas rounded ends.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        contourTrait = p;

        Paint q = new Paint(1);
        q.setColor(0xFF64748B);
        q.setTextSize(22f);
        q.setTextAlign(Paint.Align.CENTER);
        q.setFakeBoldText(true);
        texteDecor = q;
    }

    /** Remplit un arrondi (+ liseré pâle si contour). */
    private final void cadre(Canvas cv, float l, float h, float r, float b, float rayon,
                             Paint plein, boolean contour) {
        rect.set(l, h, r, b);
        cv.drawRoundRect(rect, rayon, rayon, plein);
        if (contour) {
            // Width and color are set on every use because the last helper to run may have left
            // other values.
            contourTrait.setStrokeWidth(1.5f);
            contourTrait.setColor(0xFFCBD5E1);
            cv.drawRoundRect(rect, rayon, rayon, contourTrait);
        }
    }

    /** Manche, verre et anneau de la loupe et, si œil grossi, cet œil dans le verre. */
    private final void loupe(Canvas cv, PoseMascotte.Loupe queDessiner,
                             PoseMascotte.OeilGrossi oeil) {
        // Manche.
        contourTrait.setStrokeWidth(7f);
        contourTrait.setColor(0xFFB45309);
        cv.drawLine(queDessiner.getMancheDebut().getX(), queDessiner.getMancheDebut().getY(), queDessiner.getMancheFin().getX(), queDessiner.getMancheFin().getY(), contourTrait);
        // Verre teinté.
        cv.drawCircle(queDessiner.getCentre().getX(), queDessiner.getCentre().getY(), queDessiner.getRayon(), verreLoupe);
        // The magnified eye is drawn over the tinted glass and under the ring drawn next, with a
        // small highlight offset 1.8 up and left of the pupil.
        if (oeil != null) {
            cv.drawCircle(oeil.getCentre().getX(), oeil.getCentre().getY(), oeil.getRayonBlanc(), ecran);
            cv.drawCircle(oeil.getPupille().getX(), oeil.getPupille().getY(), oeil.getRayonPupille(), nuitEcran);
            cv.drawCircle((oeil.getPupille().getX() - 1.8f), (oeil.getPupille().getY() - 1.8f), 1.4f, ecran);
        }
        contourTrait.setStrokeWidth(5f);
        contourTrait.setColor(0xFFF59E0B);
        cv.drawCircle(queDessiner.getCentre().getX(), queDessiner.getCentre().getY(), queDessiner.getRayon(), contourTrait);
        // The glint arc runs from 200 to 260 degrees, measured clockwise with y pointing down, so
        // it lies on the upper left, at 0.62 of the lens radius.
        float moitie = queDessiner.getRayon() * 0.62f;
        rect.set((queDessiner.getCentre().getX() - moitie), (queDessiner.getCentre().getY() - moitie), (queDessiner.getCentre().getX() + moitie), (queDessiner.getCentre().getY() + moitie));
        contourTrait.setStrokeWidth(2.2f);
        contourTrait.setColor(-1);
        cv.drawArc(rect, 200f, 60f, false, contourTrait);
    }

    /** Un bras (liseré si contour + trait clair), selon la forme posée. */
    private final void bras(Canvas cv, List<PoseMascotte.Point> pts, boolean contour) {
        // The wider pale stroke goes first, so the 6-wide light stroke leaves a 1.5-unit fringe on
        // each side: (9 - 6) / 2.
        if (contour) ligne(cv, pts, 9f, 0xFFCBD5E1);
        ligne(cv, pts, 6f, 0xFFF8FAFC);
    }

    /** Polyligne arrondie. */
    private final void ligne(Canvas cv, List<PoseMascotte.Point> pts, float largeur, int couleur) {
        chemin.reset();
        // pts must hold at least one point; each later point adds a straight segment.
        chemin.moveTo(pts.get(0).getX(), pts.get(0).getY());
        for (int i = 1; i < pts.size(); i++) {
            chemin.lineTo(pts.get(i).getX(), pts.get(i).getY());
        }
        contourTrait.setStrokeWidth(largeur);
        contourTrait.setColor(couleur);
        cv.drawPath(chemin, contourTrait);
    }

    /**
     * Dessine la mascotte dans sa pose courante, mise à l'échelle {@code scale}
     * depuis l'origine ({@code originX}, {@code originY}).
     *
     * @param temps temps d'animation.
     */
    public final void dessiner(MascotteTele pose, Canvas cv, long temps, float scale,
                               float originX, float originY) {
        PoseMascotte.Pose p = pose.getPose();
        boolean contour = pose.getContour();
        // Each save has a matching restore: this outer one is closed by the last line, the lean by
        // fin penche and the bounce by fin rebond, while the antenna, eye and arm levels close
        // locally.
        cv.save();
        cv.scale(scale, scale);
        // The translate is applied in scaled units, so (originX, originY) lands on the canvas
        // origin.
        cv.translate(-originX, -originY);
        // Le corps penche autour du bas de la télé.
        cv.save();
        // The rotation pivots on BAS_TELE, so the body swings around that point rather than around
        // the canvas origin.
        cv.rotate(PoseMascotte.INSTANCE.penche(p, temps), PoseMascotte.INSTANCE.getBAS_TELE().getX(), PoseMascotte.INSTANCE.getBAS_TELE().getY());
        // Rebond du corps.
        cv.save();
        cv.translate(0f, PoseMascotte.INSTANCE.rebond(temps));
        // Antennes ; plus rapides en pose LOUPE_A_L_OEIL.
        Pair antennes = PoseMascotte.INSTANCE.antennes(p);
        PoseMascotte.Point antG = (PoseMascotte.Point) antennes.getFirst();
        PoseMascotte.Point antD = (PoseMascotte.Point) antennes.getSecond();
        cv.save();
        // The antennas rotate about (60, 30), midway between their bases at x 48 and 72.
        cv.rotate(p == PoseMascotte.Pose.LOUPE_A_L_OEIL ? PoseMascotte.INSTANCE.antenneRapide(temps) : PoseMascotte.INSTANCE.antenne(temps), 60f, 30f);
        contourTrait.setStrokeWidth(4f);
        contourTrait.setColor(0xFFE2E8F0);
        cv.drawLine(48f, 30f, antG.getX(), antG.getY(), contourTrait);
        cv.drawLine(72f, 30f, antD.getX(), antD.getY(), contourTrait);
        cv.drawCircle(antG.getX(), antG.getY(), 5f, rose);
        cv.drawCircle(antD.getX(), antD.getY(), 5f, bleu);
        cv.restore();

        // Écran-tête.
        cadre(cv, 14f, 28f, 106f, 98f, 18f, ecran, contour);
        rect.set(24f, 38f, 96f, 84f);
        cv.drawRoundRect(rect, 11f, 11f, nuitEcran);

        // Yeux ; l'œil droit n'est pas dessiné quand un œil grossi est dans la loupe.
        PoseMascotte.Regard regard = PoseMascotte.INSTANCE.regard(p);
        // A pose-specific gaze from regard takes priority; the mascot's own regard is used only
        // when regard returns null.
        if (regard == null) regard = pose.getRegard();
        PoseMascotte.OeilGrossi grossi = PoseMascotte.INSTANCE.oeilGrossi(p);
        cv.save();
        // Blinking squashes only the eyes vertically, around (60, 58), close to their center line
        // at y 56.
        cv.scale(1f, PoseMascotte.INSTANCE.clignement(temps), 60f, 58f);
        cv.drawCircle(48f, 56f, 6f, ecran);
        cv.drawCircle((48f + regard.getDx()), (56f + regard.getDy()), 3f, nuitEcran);
        // When there is a magnified eye, the right eye is left out here.
        if (grossi == null) {
            cv.drawCircle(72f, 56f, 6f, ecran);
            cv.drawCircle((72f + regard.getDx()), (56f + regard.getDy()), 3f, nuitEcran);
        }
        cv.restore();
        List<PoseMascotte.Point> pts = PoseMascotte.INSTANCE.bouche(p);
        chemin.reset();
        chemin.moveTo(pts.get(0).getX(), pts.get(0).getY());
        // After the first point, points are used in pairs as control point and end point of a
        // quadratic curve; five points make two curves, and with an even count the last point is
        // ignored.
        for (int i = 1; i + 1 < pts.size(); i += 2) {
            chemin.quadTo(pts.get(i).getX(), pts.get(i).getY(), pts.get(i + 1).getX(), pts.get(i + 1).getY());
        }
        contourTrait.setStrokeWidth(3f);
        contourTrait.setColor(-1);
        cv.drawPath(chemin, contourTrait);
        // rose is shared with the antenna tip and the left foot, so its alpha goes back to 255
        // right after the cheeks.
        rose.setAlpha(180);
        for (PoseMascotte.Point joue : PoseMascotte.INSTANCE.joues(p)) {
            cv.drawCircle(joue.getX(), joue.getY(), 3.5f, rose);
        }
        rose.setAlpha(255);

        // Bras, selon la pose.
        PoseMascotte poseM = PoseMascotte.INSTANCE;
        List<PoseMascotte.Point> posesGauches = poseM.brasGaucheLoupe(p);
        // When brasGaucheLoupe returns null, the left arm falls back to a two-point pose from (16,
        // 72) to (2, 82).
        bras(cv, posesGauches != null ? posesGauches : ArrayUtils.listOf(new PoseMascotte.Point[]{new PoseMascotte.Point(16f, 72f), new PoseMascotte.Point(2f, 82f)}), contour);
        cv.save();
        // The right arm and the lens share one rotation about EPAULE, so the lens follows the
        // waving arm.
        cv.rotate(poseM.agitation(p, temps), poseM.getEPAULE().getX(), poseM.getEPAULE().getY());
        bras(cv, poseM.brasDroit(p, temps), contour);
        PoseMascotte.Loupe loupeForme = poseM.loupe(p);
        if (loupeForme != null) this.loupe(cv, loupeForme, grossi);
        cv.restore();
        cv.restore(); // fin rebond

        // Jambes et pieds, sans rebond.
        cadre(cv, 38f, 96f, 47f, 118f, 4.5f, cadreClair, contour);
        cadre(cv, 73f, 96f, 82f, 118f, 4.5f, cadreClair, contour);
        rect.set(31f, 115f, 49f, 125f);
        cv.drawOval(rect, rose);
        rect.set(71f, 115f, 89f, 125f);
        cv.drawOval(rect, bleu);

        // Closing the lean only here means the legs and feet above still lean with the body,
        // though they are outside the bounce.
        cv.restore(); // fin penche

        // Point d'interrogation, hors de la rotation du corps.
        if (p == PoseMascotte.Pose.LOUPE_BAISSEE) {
            // The question mark is outside the lean but still inside the scale and origin
            // transform; 8 units are added to the point's y to set the text baseline.
            PoseMascotte.Point decor = poseM.pointInterrogation(temps);
            cv.drawText("?", decor.getX(), decor.getY() + 8f, texteDecor);
        }
        cv.restore();
    }
}
