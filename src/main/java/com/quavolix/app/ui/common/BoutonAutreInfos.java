/*
 * Builds a row of two equal-width pill buttons, a new one made from dernier followed by an
 * existing back button. Both get the same focus-dependent background and text colours, and the new
 * button turns up/down keys into scrolling of a given ScrollView; the static methods are the
 * bodies of its click, key and focus listeners.
 */
package com.quavolix.app.ui.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import unnamed.ArrayUtils;
import kotlin.jvm.functions.Function0;
import unnamed.FocusDispatcher2;
import kotlin.Pair;

public final class BoutonAutreInfos {
    public static final BoutonAutreInfos INSTANCE = new BoutonAutreInfos();

    private BoutonAutreInfos() {
    }

    public static LinearLayout rangee(Activity a, final UiKit kit, final int colorAccentRgbInt, Pair dernier, Button boutonRetour, final ScrollView scroll) {
        Button button = new Button(a);
        final Button bouton = button;
        bouton.setText((CharSequence) dernier.getFirst());
        bouton.setAllCaps(false);
        bouton.setFocusable(true);
        bouton.setFocusableInTouchMode(false);
        kit.textPx(bouton, 0.022f);
        // Vertical padding is removed only when the rule returns zero margins for the current
        // phone setting.
        if (RegleTexteTelephone.INSTANCE.margesVerticalesBouton(Viewport.INSTANCE.getTelephone()) == 0) {
            bouton.setPadding(bouton.getPaddingLeft(), 0, bouton.getPaddingRight(), 0);
        }
        bouton.setTypeface(bouton.getTypeface(), 1);
        bouton.setTextColor(AppTheme.INSTANCE.getFripon() ? Toon.INSTANCE.getENCRE() : -1);
        bouton.setGravity(Gravity.CENTER);
        bouton.setMinHeight(0);
        bouton.setMinimumHeight(0);
        bouton.setStateListAnimator(null);
        bouton.setElevation(0.0f);
        bouton.setOnClickListener(v -> cliquer(dernier, v));
        // Both buttons share the styling: an accent pill with a white border when focused, and a
        // translucent white pill with a lighter border otherwise.
        for (final Button chaque : ArrayUtils.listOf(new Button[]{bouton, boutonRetour})) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, kit.roundedBackground(colorAccentRgbInt, 999.0f, -1, 2));
            stateListDrawable.addState(new int[0], kit.roundedBackground(Color.argb(60, 255, 255, 255), 999.0f, Color.argb(120, 255, 255, 255), 1));
            chaque.setBackground(stateListDrawable);
            chaque.setOnFocusChangeListener(new FocusDispatcher2(colorAccentRgbInt, (byte) 0));
        }
        bouton.setOnKeyListener((v, keyCode, ev) -> defiler(kit, scroll, v, keyCode, ev));
        LinearLayout linearLayout = new LinearLayout(a);
        linearLayout.setOrientation(0);
        // Width 0 with weight 1 makes both buttons split the row equally, with a start margin of
        // 1.2% of viewport width before the back button.
        linearLayout.addView(bouton, new LinearLayout.LayoutParams(0, -1, 1.0f));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        layoutParams.setMarginStart(kit.vw(0.012f));
        linearLayout.addView(boutonRetour, layoutParams);
        return linearLayout;
    }

    /**
     * Runs dernier.getSecond(), which must be a Function0.
     */
    public static final void cliquer(Pair dernier, View view) {
        ((Function0) dernier.getSecond()).invoke();
    }

    // Haut/bas font défiler le contenu au lieu de déplacer le focus.
    public static final boolean defiler(UiKit kit, ScrollView scroll, View view, int keyCode, KeyEvent ev) {
        // Only ACTION_DOWN of DPAD_UP (19) or DPAD_DOWN (20) is consumed; other keys return false
        // so focus moves normally, such as left/right to the back button.
        if (ev.getAction() != 0 || (keyCode != 20 && keyCode != 19)) {
            return false;
        }
        // Each press scrolls by 18% of viewport height, downward for 20 and upward for 19.
        int pas = kit.vh(0.18f);
        scroll.smoothScrollBy(0, keyCode == 20 ? pas : -pas);
        return true;
    }

    /**
     * Focused: the surAccent colour of the accent in fripon mode, white otherwise. Unfocused:
     * ENCRE in fripon mode, white otherwise.
     */
    public static final void couleurFocus(int accent, View view, boolean hasFocus) {
        ((Button) view).setTextColor(hasFocus ? AppTheme.INSTANCE.getFripon() ? Toon.INSTANCE.surAccent(accent) : -1 : AppTheme.INSTANCE.getFripon() ? Toon.INSTANCE.getENCRE() : -1);
    }
}
