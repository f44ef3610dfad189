/*
 * Vertical wrapper that stacks a round button above its label and restyles the label whenever
 * window focus moves. The label turns bold with the stronger text colour while the round has
 * focus, and is removed from layout whenever the round is not visible.
 */
package com.quavolix.app.ui.calyne.fiche;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.ui.common.AppTheme;

public final class CaseBoutonCalyne extends LinearLayout {

    private final View rond;
    private final TextView nom;
    private final ViewTreeObserver.OnGlobalFocusChangeListener surFocus;

    public CaseBoutonCalyne(Context contexte, View rond, TextView nom) {
        super(contexte);
        this.rond = rond;
        this.nom = nom;
        this.surFocus = (ancien, nouveau) -> peindre();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Children may draw outside this box, so a round that is enlarged or haloed on focus is
        // not cut off.
        setClipChildren(false);
        setClipToPadding(false);
        // The wrapper never takes focus itself; focus goes to the round inside it.
        setFocusable(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening on the whole view tree catches every focus move. peindre also runs once here
        // so the label matches the focus state at attach time.
        getViewTreeObserver().addOnGlobalFocusChangeListener(surFocus);
        peindre();
    }

    @Override
    public void onDetachedFromWindow() {
        // Removed with the same stored instance, so the tree observer stops calling into a
        // detached view.
        getViewTreeObserver().removeOnGlobalFocusChangeListener(surFocus);
        super.onDetachedFromWindow();
    }

    // Libellé en gras et plus contrasté quand le rond a le focus
    private final void peindre() {
        boolean focus = rond.isFocused();
        nom.setTextColor(focus ? RegleFicheCalyne.INSTANCE.texte(AppTheme.INSTANCE.getDark()) : RegleFicheCalyne.INSTANCE.texteDoux(AppTheme.INSTANCE.getDark()));
        // Style 1 is bold and 0 is normal.
        nom.setTypeface(Typeface.create(Typeface.DEFAULT, focus ? 1 : 0));
    }

    @Override
    public void onMeasure(int largeurSpec, int hauteurSpec) {
        // The label copies the round's visibility, except that INVISIBLE also becomes GONE, so a
        // hidden round frees the label's space. This is done before measuring so the change
        // applies in the current pass.
        int apercevoir = rond.getVisibility() == View.VISIBLE ? 0 : View.GONE;
        if (nom.getVisibility() != apercevoir) nom.setVisibility(apercevoir);
        super.onMeasure(largeurSpec, hauteurSpec);
    }
}
