/*
 * The channel logo shown over the fullscreen picture while zapping: the logo above the channel
 * name, on a dark rounded plate. afficher fills it for a channel and shows it; masquer hides it.
 */
package com.quavolix.app.zapping;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.tv.NomChaine;
import com.quavolix.app.tv.RemoteImageLoader;

/** Le logo de la chaîne affiché pendant le zapping. */
public final class LogoZapping {
    private final LinearLayout vue;
    private final ImageView logo;
    private final TextView nom;

    public LogoZapping(Activity activity) {
        float densite = activity.getResources().getDisplayMetrics().density;
        int marge = (int) (16 * densite);
        vue = new LinearLayout(activity);
        vue.setOrientation(LinearLayout.VERTICAL);
        vue.setGravity(Gravity.CENTER_HORIZONTAL);
        vue.setPadding(marge, marge, marge, marge);
        GradientDrawable fond = new GradientDrawable();
        fond.setColor(Color.argb(170, 0, 0, 0));
        fond.setCornerRadius(14 * densite);
        vue.setBackground(fond);
        logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int cote = (int) (120 * densite);
        vue.addView(logo, new LinearLayout.LayoutParams(cote, cote));
        nom = new TextView(activity);
        nom.setTextColor(Color.WHITE);
        nom.setTextSize(20f);
        nom.setGravity(Gravity.CENTER);
        vue.addView(nom);
        vue.setVisibility(View.GONE);
    }

    public View getVue() {
        return vue;
    }

    public void afficher(CatalogItem item, RemoteImageLoader images) {
        String url = item.getImageUrl();
        images.load(url == null || url.trim().isEmpty() ? null : url, logo, null);
        nom.setText(NomChaine.INSTANCE.affiche(item));
        vue.setVisibility(View.VISIBLE);
    }

    public void masquer() {
        vue.setVisibility(View.GONE);
    }
}
