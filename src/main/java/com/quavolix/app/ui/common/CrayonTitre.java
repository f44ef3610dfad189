/*
 * Puts a pencil button beside a title in a horizontal row tagged LIGNE, so that bloc can later
 * return the whole row for the title. The layout-change listener created in ligne carries the
 * title, knob size and margin that ajusterLargeur uses to cap the title's width. bouton creates
 * the pencil, hidden and with a generated id; montrer shows or hides it and points the up-focus of
 * the given views at it.
 */
package com.quavolix.app.ui.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import unnamed.ClickListenerAdapter;
import unnamed.FocusDispatcher2;
import unnamed.LayoutChangeAdapter;
import unnamed.TextActionRunnable;
import unnamed.EqualsUtil;

public final class CrayonTitre {
    public static final CrayonTitre INSTANCE = new CrayonTitre();
    /**
     * Tag that marks rows built by ligne; bloc compares a parent's tag with it.
     */
    public static final String LIGNE = "ligne-titre-crayon";

    private CrayonTitre() {
    }

    /**
     * crayon receives knobSize-square margin params, with margePx as their start
     * margin.
     */
    public static LinearLayout ligne(Activity a, TextView titre, View crayon, int knobSize, int margePx) {
        LinearLayout linearLayout = new LinearLayout(a);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setTag(LIGNE);
        linearLayout.addView(titre, new LinearLayout.LayoutParams(-2, -2));
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(knobSize, knobSize);
        layoutParams.setMarginStart(margePx);
        linearLayout.addView(crayon, layoutParams);
        linearLayout.addOnLayoutChangeListener(new LayoutChangeAdapter(titre, knobSize, margePx));
        return linearLayout;
    }

    // Limite la largeur du titre pour laisser la place au crayon.
    public static final void ajusterLargeur(int knobSize, int margePx, TextView titre, View vue, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Available width is the row width minus the knob and a margin on both sides: a 600 px row
        // with knob 48 and margin 12 gives 528.
        int reste = (right - left) - knobSize;
        int largeur = reste - (margePx * 2);
        // A non-positive width is ignored, and an unchanged one is skipped so the layout does not
        // trigger itself endlessly.
        if (largeur <= 0 || titre.getMaxWidth() == largeur) {
            return;
        }
        titre.setMaxWidth(largeur);
        titre.post(new TextActionRunnable(titre, (byte) 0));
    }

    public static final void relayout(TextView titre) {
        // Invoked after the new max width is set so the title is measured again.
        titre.requestLayout();
    }

    /**
     * Returns the LIGNE row when composant sits directly inside one, otherwise composant itself.
     */
    public static View bloc(View composant) {
        View parent;
        Object conteneur = composant.getParent();
        View view = conteneur instanceof View ? (View) conteneur : null;
        if (view != null && EqualsUtil.areEqual(view.getTag(), LIGNE)) {
            parent = view;
        } else {
            parent = null;
        }
        return parent == null ? composant : parent;
    }

    public static TextView bouton(Activity a, UiKit kit, int accent, Function0 onAction) {
        TextView textView = new TextView(a);
        final TextView bouton = textView;
        // A generated id is needed because montrer uses it as the next-focus-up target.
        bouton.setId(View.generateViewId());
        bouton.setText("✎");
        bouton.setGravity(Gravity.CENTER);
        bouton.setIncludeFontPadding(false);
        bouton.setFocusable(true);
        bouton.setClickable(true);
        bouton.setTextColor(accent);
        kit.textPx(bouton, 0.03f);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, kit.roundedBackground(kit.highlightColor(), 10.0f, AppTheme.INSTANCE.focusRing(), 3));
        stateListDrawable.addState(new int[0], kit.roundedBackground(Color.argb(70, 0, 0, 0), 10.0f, Color.argb(140, 255, 255, 255), 1));
        bouton.setBackground(stateListDrawable);
        bouton.setOnFocusChangeListener(new FocusDispatcher2(accent, (byte) 1));
        bouton.setOnClickListener(new ClickListenerAdapter(onAction, (byte) 9));
        // The button starts GONE until montrer makes it visible.
        bouton.setVisibility(View.GONE);
        return bouton;
    }

    /**
     * When shown, each non-null view in directionnels sends up-focus to the button; hiding it
     * leaves those up-focus ids unchanged.
     */
    public static void montrer(View bouton, boolean visible, List<? extends View> directionnels) {
        bouton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            Iterator it = directionnels.iterator();
            while (it.hasNext()) {
                View view = (View) it.next();
                if (view != null) {
                    view.setNextFocusUpId(bouton.getId());
                }
            }
        }
    }

    /**
     * Runs onAction when the pencil is clicked.
     */
    public static final void cliquer(Function0 onAction, View it) {
        onAction.invoke();
    }

    /**
     * White text while focused, the accent colour otherwise.
     */
    public static final void couleurFocus(int accent, View it, boolean hasFocus) {
        ((TextView) it).setTextColor(hasFocus ? -1 : accent);
    }
}
