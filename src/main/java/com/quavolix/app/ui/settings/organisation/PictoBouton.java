/*
 * Draws one of four small button icons (a check, a cross, an eye, or a struck-through eye) in a
 * single colour. The dessiner method builds the shape on the given canvas using the paint returned
 * by getP. All coordinates stay within a 0 to 24 square.
 */
package com.quavolix.app.ui.settings.organisation;

import android.graphics.Canvas;
import android.graphics.Path;

import unnamed.ErreurImpossible;
import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

public final class PictoBouton extends Picto {
    private final Forme forme;
    private final int couleur;

    public enum Forme {
        COCHE,
        CROIX,
        OEIL,
        OEIL_BARRE;

        /**
         * Built once from values(), so getEntries returns the four shapes in declaration order.
         */
        private static final EnumEntries entries = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return entries;
        }
    }

    public PictoBouton(Forme forme, int couleur) {
        this.forme = forme;
        this.couleur = couleur;
    }

    @Override // com.quavolix.app.ui.settings.organisation.Picto
    public void dessiner(Canvas c) {
        // Set before the switch. Only the eye shapes change it, calling trait again with a thinner
        // 2.0 width.
        trait(this.couleur, 2.4f);
        switch (this.forme) {
            case COCHE:
                Path path = new Path();
                // Two segments: a short drop to the corner at (8.5, 17), then a long rise to the
                // upper right.
                path.moveTo(4.0f, 12.5f);
                path.lineTo(8.5f, 17.0f);
                path.lineTo(20.0f, 6.0f);
                c.drawPath(path, getP());
                break;
            case OEIL:
            case OEIL_BARRE:
                trait(this.couleur, 2.0f);
                Path oeil = new Path();
                oeil.moveTo(2.0f, 12.0f);
                // Two quadratic curves join (2, 12) and (22, 12), bulging up toward y = 0 and then
                // down toward y = 24 to form an almond outline.
                oeil.quadTo(12.0f, 0.0f, 22.0f, 12.0f);
                oeil.quadTo(12.0f, 24.0f, 2.0f, 12.0f);
                oeil.close();
                c.drawPath(oeil, getP());
                c.drawCircle(12.0f, 12.0f, 3.0f, getP());
                if (this.forme == Forme.OEIL_BARRE) {
                    // Only the barred variant adds this diagonal, drawn over the eye and the
                    // pupil.
                    c.drawLine(3.0f, 3.0f, 21.0f, 21.0f, getP());
                }
                break;
            case CROIX:
                // Two diagonals of equal length crossing at (12, 12).
                c.drawLine(6.0f, 6.0f, 18.0f, 18.0f, getP());
                c.drawLine(18.0f, 6.0f, 6.0f, 18.0f, getP());
                break;
            default:
                // Reached only for a forme outside the four listed cases. A null forme never gets
                // here, because a switch on a null enum throws NullPointerException first.
                ErreurImpossible.throwNoBranch();
                return;
        }
    }
}
