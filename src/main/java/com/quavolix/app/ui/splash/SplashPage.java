/*
 * Lays a full-screen overlay over the activity's content view, showing a logo tile with the app
 * name beneath it. It plays a short entrance animation, then fades the overlay out, removes it and
 * calls the given action. All views are built in code inside show(); the only state kept is the
 * activity and a UiKit used for dp sizes and backgrounds. The exit is timed on its own: the fade
 * starts 900 ms after show() and lasts 240 ms, so the action runs about 1140 ms after the call.
 */
package com.quavolix.app.ui.splash;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.R;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.UiKit;

import kotlin.jvm.functions.Function0;

/**
 * Écran de marque affiché par-dessus le contenu de l’activité.
 *
 * <p>Logo centré sur un fond clair. Le nom de l’application s’installe sous le logo,
 * puis le calque se dissipe et se retire.</p>
 */
public final class SplashPage {

    /**
     * Supplies the content root and the context for every view created in show().
     */
    private final Activity activity;
    private final UiKit ui;

    public SplashPage(Activity activity) {
        this.activity = activity;
        // Built once and reused for dp conversion and the tile's rounded background.
        this.ui = new UiKit(activity);
    }

    /**
     * Affiche le logotype puis invoque {@code action} une fois la page retirée.
     */
    public void show(Function0 action) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // Returning here means action is never invoked, so any caller waiting on it will not go
        // further.
        if (root == null) {
            return;
        }

        FrameLayout superpose = new FrameLayout(activity);
        superpose.setBackgroundColor(AppTheme.INSTANCE.fill(Color.rgb(245, 245, 247)));
        // La zone en dessous reste inerte le temps de la dissipation.
        superpose.setClickable(true);
        // Making the overlay focusable, together with requestFocus after it is attached, sends key
        // navigation to the overlay rather than to views beneath it.
        superpose.setFocusable(true);
        superpose.setFocusableInTouchMode(true);

        LinearLayout pile = new LinearLayout(activity);
        pile.setOrientation(LinearLayout.VERTICAL);
        pile.setGravity(Gravity.CENTER);

        FrameLayout pastille = new FrameLayout(activity);
        pastille.setBackground(ui.roundedBackground(AppTheme.INSTANCE.fill(
            Color.WHITE), 22f, AppTheme.INSTANCE.line(Color.rgb(229, 229, 234)), 1));
        pastille.setElevation(ui.dp(8));
        // The tile starts invisible at 88% size; the entrance animation brings alpha and scale
        // back to 1.
        pastille.setAlpha(0f);
        pastille.setScaleX(0.88f);
        pastille.setScaleY(0.88f);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ic_quavolix);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setPadding(ui.dp(7), ui.dp(7), ui.dp(7), ui.dp(7));
        // The 72 dp logo is centred in an 82 dp tile, leaving 5 dp of tile on each side, and its 7
        // dp padding shrinks the drawn image further.
        FrameLayout.LayoutParams logoParams =
            new FrameLayout.LayoutParams(ui.dp(72), ui.dp(72), Gravity.CENTER);
        pastille.addView(logo, logoParams);
        pile.addView(pastille, new LinearLayout.LayoutParams(ui.dp(82), ui.dp(82)));

        TextView nom = new TextView(activity);
        nom.setText("TvZapeo");
        nom.setTextColor(AppTheme.INSTANCE.ink(Color.rgb(28, 28, 30)));
        nom.setTextSize(18);
        nom.setTypeface(nom.getTypeface(), Typeface.BOLD);
        nom.setGravity(Gravity.CENTER);
        // Starts transparent and 6 dp lower so it can rise into place.
        nom.setAlpha(0f);
        nom.setTranslationY(ui.dp(6));
        nom.setPadding(0, ui.dp(10), 0, 0);
        pile.addView(nom, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        superpose.addView(pile, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));

        // Added last to the content root, so it draws above the existing children, and
        // MATCH_PARENT covers them entirely.
        root.addView(superpose, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        superpose.requestFocus();

        // Entrée : la fiche s’éveille, puis le nom se pose dessous.
        pastille.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(320)
            .start();
        // Starts 110 ms after the tile and ends at 390 ms, a little after the tile finishes at 320
        // ms.
        nom.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(110)
            .setDuration(280)
            .start();

        // Sortie : le calque se dissipe, est retiré, puis l’action est invoquée.
        superpose.animate()
            .alpha(0f)
            .setStartDelay(900)
            .setDuration(240)
            .withEndAction(() -> removeAndRun(root, superpose, action))
            .start();
    }

    /**
     * The overlay is detached before action runs, so whatever the action does sees the content
     * root without it.
     */
    private static void removeAndRun(ViewGroup root, FrameLayout superpose,
                                     Function0 action) {
        root.removeView(superpose);
        action.invoke();
    }
}
