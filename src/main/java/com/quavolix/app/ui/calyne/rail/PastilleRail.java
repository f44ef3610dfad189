/*
 * A TextView that stores an integer count for a rail badge; setNombre only keeps the value and
 * leaves the shown text unchanged.
 */
package com.quavolix.app.ui.calyne.rail;

import android.content.Context;
import android.widget.TextView;

public final class PastilleRail extends TextView {

    private int nombre;

    public PastilleRail(Context context) {
        super(context);
    }

    public final void setNombre(int nombre) {
        this.nombre = nombre;
    }

    public final int getNombre() {
        return this.nombre;
    }
}
