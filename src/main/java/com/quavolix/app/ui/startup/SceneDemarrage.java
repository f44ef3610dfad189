/*
 * Builds the startup screen's layout once in the constructor and hands out its parts through
 * getters. A full-size VueArmoires fills the background, a logo-and-name row sits at the top left,
 * a centred column holds the title and the detail, and an empty bottom FrameLayout is left for
 * another layer to mount into. The light or dark palette is decided once, from the app theme flags
 * and the saved appearance choice, and sets both the backdrop and the text colours. All sizes are
 * fractions passed to the UiKit helpers vh, vw and textPx.
 */
package com.quavolix.app.ui.startup;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.R;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.UiKit;

/**
 * Le plateau de l'écran de démarrage : les armoires en fond, la marque en haut à gauche,
 * un titre et un détail centrés en haut, et en bas un point de montage pour la couche d'état.
 */
public final class SceneDemarrage {

  /** Point de montage en bas du plateau. */
  private final android.widget.FrameLayout bas;

  private final VueArmoires armoires;
  private final TextView titre;
  private final TextView detail;
  /** Vrai pour l'apparence claire : ni thème Fripon ni thème sombre, et le choix enregistré le demande. */
  private final boolean clair;
  /** La vue du plateau. */
  private final android.widget.FrameLayout vue;

  private final UiKit ui;

  public SceneDemarrage(Activity activity) {
    ui = new UiKit(activity);
    AppTheme t = AppTheme.INSTANCE;
    // The saved appearance choice is read only when neither theme flag is set; with either flag
    // set, the scene is always dark.
    clair = !t.getFripon() && !t.getDark()
        ? new SettingsStore(activity).choixApparenceEnregistres().getFirst()
        : false;
    UiKit ui = this.ui;

    // Gets the same light flag and the kit's highlight colour, so the backdrop matches the text
    // palette.
    armoires = new VueArmoires(activity, clair, ui.highlightColor());
    // Each channel takes the light-palette value when clair is true and the dark one otherwise;
    // the detail colour below follows the same rule.
    int titreCouleur = Color.rgb(clair ? 20 : 238, clair ? 26 : 241, clair ? 42 : 248);
    titre = new TextView(activity);
    titre.setTextColor(titreCouleur);
    ui.textPx(titre, 0.044444446f);
    titre.setTypeface(titre.getTypeface(), android.graphics.Typeface.BOLD);
    titre.setGravity(android.view.Gravity.CENTER);
    titre.setIncludeFontPadding(false);
    // One line inside the fixed-width column set below; the detail allows two.
    titre.setMaxLines(1);

    detail = new TextView(activity);
    int detailCouleur = Color.rgb(clair ? 84 : 169, clair ? 93 : 178, clair ? 114 : 198);
    detail.setTextColor(detailCouleur);
    ui.textPx(detail, 0.025f);
    detail.setTypeface(detail.getTypeface(), android.graphics.Typeface.BOLD);
    detail.setGravity(android.view.Gravity.CENTER);
    detail.setIncludeFontPadding(false);
    detail.setMaxLines(2);

    bas = new android.widget.FrameLayout(activity);

    android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
    // Added first, so the backdrop is drawn behind every later child.
    root.addView(armoires, new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

    // Marque en haut à gauche (logo + nom).
    LinearLayout brand = new LinearLayout(activity);
    brand.setOrientation(LinearLayout.HORIZONTAL);
    brand.setGravity(android.view.Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.ic_quavolix);
    logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    brand.addView(logo, new LinearLayout.LayoutParams(ui.vh(0.055555556f), ui.vh(0.055555556f)));
    TextView marque = new TextView(activity);
    marque.setText("TvZapeo");
    // Copies the title colour, so the brand name follows the same light or dark choice.
    marque.setTextColor(titre.getCurrentTextColor());
    ui.textPx(marque, 0.033333335f);
    marque.setTypeface(marque.getTypeface(), android.graphics.Typeface.BOLD);
    marque.setIncludeFontPadding(false);
    LinearLayout.LayoutParams marqueLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    marqueLp.setMarginStart(ui.vh(0.016666668f));
    brand.addView(marque, marqueLp);
    android.widget.FrameLayout.LayoutParams brandLp = new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
        android.view.Gravity.TOP | android.view.Gravity.START);
    brandLp.leftMargin = ui.vh(0.06666667f);
    brandLp.topMargin = ui.vh(0.041666668f);
    root.addView(brand, brandLp);

    // Titre et détail, centrés en haut.
    LinearLayout textes = new LinearLayout(activity);
    textes.setOrientation(LinearLayout.VERTICAL);
    textes.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
    textes.addView(titre, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams detailLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    detailLp.topMargin = ui.vh(0.008333334f);
    textes.addView(detail, detailLp);
    // The column has a fixed width, so long titles and details stay within it instead of spreading
    // across the screen.
    android.widget.FrameLayout.LayoutParams textesLp = new android.widget.FrameLayout.LayoutParams(
        ui.vw(0.6f),
        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
        android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP);
    textesLp.topMargin = ui.vh(0.036111113f);
    root.addView(textes, textesLp);

    // Le point de montage du bas, centré.
    android.widget.FrameLayout.LayoutParams basLp = new android.widget.FrameLayout.LayoutParams(
        ui.vw(0.5f),
        ui.vh(0.083333336f),
        android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM);
    basLp.bottomMargin = ui.vh(0.044444446f);
    root.addView(bas, basLp);

    // Assigned only after every child is attached, so the published view is complete.
    vue = root;
  }

  public final VueArmoires getArmoires() { return armoires; }

  public final FrameLayout getBas() { return bas; }

  public final boolean getClair() { return clair; }

  public final TextView getDetail() { return detail; }

  public final TextView getTitre() { return titre; }

  public final FrameLayout getVue() { return vue; }
}
