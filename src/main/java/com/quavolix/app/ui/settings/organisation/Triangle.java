/*
 * Draws a filled disclosure triangle in one colour, pointing down when ouvert is true and right
 * otherwise. Both shapes fit within the same 0 to 24 box and are drawn with the paint from getP
 * after plein sets the colour.
 */
package com.quavolix.app.ui.settings.organisation;

import android.graphics.Canvas;
import android.graphics.Path;

public final class Triangle extends Picto {
    private final boolean ouvert;
    private final int couleur;

    public Triangle(boolean ouvert, int couleur) {
        this.ouvert = ouvert;
        this.couleur = couleur;
    }

    @Override // com.quavolix.app.ui.settings.organisation.Picto
    public void dessiner(Canvas c) {
        plein(this.couleur);
        Path path = new Path();
        if (this.ouvert) {
            // Pointing down
            path.moveTo(4.0f, 8.0f);
            path.lineTo(12.0f, 18.0f);
            path.lineTo(20.0f, 8.0f);
        } else {
            // Pointing right
            path.moveTo(8.0f, 4.0f);
            path.lineTo(18.0f, 12.0f);
            path.lineTo(8.0f, 20.0f);
        }
        // close() adds the third edge back to the start, so only two lineTo calls are needed per
        // direction.
        path.close();
        c.drawPath(path, getP());
    }
}
