/*
 * Draws a fixed-size program-guide background onto the canvas it is given: a rounded frame, four
 * hour labels, then six rows. Each row has a round marker, a row background and program boxes
 * whose widths come from CASES. Each box's alpha follows the Mouvements pulse over a CYCLE_MS
 * cycle, shifted by 180 ms for every box counted across the whole grid. When statique is true
 * every box is drawn fully opaque. The Paint and RectF objects are static and are changed on every
 * call, so one call must finish before another starts.
 */
package com.quavolix.app.ui.majguide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import com.quavolix.app.ui.marvin.CouleursLogo;
import com.quavolix.app.ui.menage.Mouvements;

import java.util.List;

import unnamed.ArrayUtils;
import unnamed.MathUtils;

/**
 * Fond « grille des programmes » dessiné sur canvas : une grille de 6 lignes de cases de
 * programme sous quatre heures, dont l'opacité pulse avec un décalage de case en case.
 */
public final class GrilleGuideVue {

    public static final GrilleGuideVue INSTANCE = new GrilleGuideVue();

    private GrilleGuideVue() {}

    /**
     * The grid has 26 boxes (5+4+4+4+5+4), so the offsets run from 0 to 25 × 180 = 4500 ms, which
     * fits inside one 6000 ms cycle and gives each box its own phase.
     */
    private static final long CYCLE_MS = 6000L;

    /** Disposition des 6 lignes : largeur de chaque case de programme, en unités de 40 px. */
    private static final List<int[]> CASES = ArrayUtils.listOf(
            new int[]{1, 2, 1, 2, 1},
            new int[]{2, 1, 2, 2},
            new int[]{1, 1, 3, 2},
            new int[]{3, 1, 1, 2},
            new int[]{1, 2, 2, 1, 1},
            new int[]{2, 2, 1, 2});

    /**
     * The labels are drawn 70 px apart from GAUCHE + 44, at x = 70, 140, 210 and 280, with their
     * baseline at y = 38.
     */
    private static final List<String> HEURES = ArrayUtils.listOf("20:00", "21:00", "22:00", "23:00");
    /**
     * Five colours; every index into this array is taken modulo its length, so any count wraps
     * around.
     */
    private static final int[] ARC = CouleursLogo.INSTANCE.getARC_EN_CIEL();

    // Peintures partagées, réutilisées à chaque dessin.
    private static final Paint plein = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The stroke and text paints are set once in the static block below and are only recoloured
     * afterwards.
     */
    private static final Paint trait;
    private static final Paint texte;
    private static final RectF cadre = new RectF();

    static {
        // A 2 px stroke and bold 14 px text are used for the frame border and the hour labels.
        Paint traitMutable = new Paint(Paint.ANTI_ALIAS_FLAG);
        traitMutable.setStyle(Paint.Style.STROKE);
        traitMutable.setStrokeWidth(2);
        trait = traitMutable;

        Paint texteMutable = new Paint(Paint.ANTI_ALIAS_FLAG);
        texteMutable.setTextSize(14f);
        texteMutable.setTypeface(Typeface.DEFAULT_BOLD);
        texte = texteMutable;
    }

    /**
     * Rows start at HAUT + 31 and step 42 px, so the sixth row (c = 5) spans y = 265..295, which
     * stays inside the 321 px frame.
     */
    private static final float LARGEUR = 392f;
    private static final float HAUTEUR = 321f;
    private static final float HAUT = 24f;
    private static final float GAUCHE = 26f;

    /**
     * Dessine le fond (en-tête des heures, pastilles des lignes, cases de programme).
     */
    public static void dessiner(@NonNull Canvas cv, long now, boolean statique, boolean clair) {
        // This colour is shared by the frame border and every row background, and it switches with
        // the light or dark theme.
        int ligne = clair ? Color.rgb(221, 226, 238) : Color.rgb(38, 44, 69);

        // Cadre arrondi.
        cadre.set(0, 0, LARGEUR, HAUTEUR);
        plein.setColor(clair ? Color.WHITE : Color.rgb(23, 27, 46));
        cv.drawRoundRect(cadre, 22f, 22f, plein);
        // The rectangle is inset by 1 px so the 2 px stroke is centred on the filled frame's edge,
        // and the radius drops from 22 to 21 to match.
        cadre.set(1, 1, LARGEUR - 1, HAUTEUR - 1);
        trait.setColor(ligne);
        cv.drawRoundRect(cadre, 21f, 21f, trait);

        // Étiquettes d'heure.
        texte.setColor(clair ? Color.rgb(91, 100, 120) : Color.rgb(169, 178, 200));
        // Compteur de cases sur toute la grille, qui décale la pulsation de chaque case.
        int i = 0;
        // This counts only the hour labels; the grid-wide box counter is i.
        int index = 0;
        for (String h : HEURES) {
            cv.drawText(h, GAUCHE + 44f + index * 70f, HAUT + 14f, texte);
            index++;
        }

        // Lignes de programme.
        for (int c = 0; c < CASES.size(); c++) {
            int[] demis = CASES.get(c);
            // Row c starts at 55 + 42c, so rows are 30 px tall with 12 px gaps between them.
            float y = HAUT + 31f + c * 42f;

            // Pastille ronde de la ligne.
            plein.setColor(ARC[(c * 2) % ARC.length]);
            // setColor resets alpha to the colour's own 255, so the 230 has to be applied after
            // it.
            plein.setAlpha(230);
            cv.drawCircle(GAUCHE + 15f, y + 15f, 15f, plein);

            // Fond de la rangée.
            cadre.set(GAUCHE + 44f, y, 350f, y + 30f);
            // This setColor also brings alpha back to full after the marker's 230.
            plein.setColor(ligne);
            cv.drawRoundRect(cadre, 8f, 8f, plein);

            // Cases de programme de la rangée.
            float x = GAUCHE + 44f;
            for (int dur : demis) {
                // The offset uses the grid-wide counter i, not the position within the row, so the
                // phase keeps shifting from one row to the next.
                float pulsation = statique ? 1f : Mouvements.INSTANCE.caseGrille(
                        Mouvements.INSTANCE.cycle(now, CYCLE_MS, i * 180L));
                float top = y;
                float bottom = y + 30f;
                float droite = x + dur * 40f;
                // A 6 px gap is cut from each box's right side. In row 0, the first box (1 unit)
                // spans 70..104 and the next one starts at 110.
                cadre.set(x, top, droite - 6f, bottom);
                // The colour index adds the row to the global box index, so neighbouring rows do
                // not line up colours in the same column.
                plein.setColor(ARC[(c + i) % ARC.length]);
                // The clamp keeps alpha within 0..255 whatever value the pulse returns; for
                // example, a pulse of 0.5 gives 127.
                plein.setAlpha(MathUtils.clamp((int) (255 * pulsation), 0, 255));
                cv.drawRoundRect(cadre, 8f, 8f, plein);
                x = droite;
                i++;
            }
        }
        // The shared paint is left opaque after the last box, which was drawn with a pulsed alpha.
        plein.setAlpha(255);
    }
}
