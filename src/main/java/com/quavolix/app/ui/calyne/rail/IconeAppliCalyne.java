/*
 * The app's icon at the head of the Calyne rail: the app logo (as on the plain rail) drawn over
 * the indigo FondIconeAppli, whose corner radius is RAYON_ICONE of the icon's side.
 */
package com.quavolix.app.ui.calyne.rail;

import android.content.Context;
import android.widget.ImageView;

import com.quavolix.app.R;

/** L'icône de l'appli en tête du rail. */
final class IconeAppliCalyne extends ImageView {

    IconeAppliCalyne(Context context, int taille) {
        super(context);
        setBackground(new FondIconeAppli(taille * RegleRailCalyne.RAYON_ICONE));
        setImageResource(R.drawable.ic_quavolix);
        setScaleType(ScaleType.FIT_CENTER);
        setFocusable(false);
    }
}
