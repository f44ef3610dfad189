/*
 * Creates the round buttons of the Calyne detail page, each wrapped in a CaseBoutonCalyne that
 * shows a label under the circle. The caller gets back the round button itself, uses case_ to
 * reach the wrapper that has to be added to the layout, and uses place for its layout params.
 * SuiviTexte keeps the two views in step: any text set on the button is split by
 * RegleBoutonsFicheCalyne into what stays on the circle and what moves to the label.
 */
package com.quavolix.app.ui.calyne.fiche;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.ui.boutonsjeu.BoutonJeu;
import com.quavolix.app.ui.common.UiKit;

import kotlin.jvm.functions.Function0;
import kotlin.Pair;

public final class BoutonsFicheCalyne {

    public static final BoutonsFicheCalyne INSTANCE = new BoutonsFicheCalyne();
    private BoutonsFicheCalyne() {}

    public final Button bouton(Activity activity, UiKit ui, String texte,
                               kotlin.jvm.functions.Function0 onClick) {
        BoutonJeu bouton = new BoutonJeu(activity, ui.highlightColor(), false, false, false, 16, null);
        bouton.setId(View.generateViewId());
        bouton.setFocusable(true);
        // Focus only matters for key navigation; in touch mode a tap clicks at once instead of
        // first taking focus.
        bouton.setFocusableInTouchMode(false);
        bouton.setOnClickListener(v -> onClick.invoke());

        TextView nom = new TextView(activity);
        ui.textPx(nom, 0.019f);
        nom.setIncludeFontPadding(false);
        nom.setGravity(Gravity.CENTER);
        nom.setMaxLines(1);
        // The label is skipped by accessibility because SuiviTexte copies its text into the
        // button's content description.
        nom.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        int diametre = BoutonJeu.Companion.cote(ui);
        CaseBoutonCalyne case_ = new CaseBoutonCalyne(activity, bouton, nom);
        case_.addView(bouton, new LinearLayout.LayoutParams(diametre, diametre));
        LinearLayout.LayoutParams paramsNom = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsNom.topMargin = ui.vh(0.008f);
        case_.addView(nom, paramsNom);
        // The label is at least 1.3 times the circle's diameter wide, so short names still centre
        // under it.
        nom.setMinWidth((int) (diametre * 1.3f));

        // The watcher is attached before setText so the initial text is split too.
        bouton.addTextChangedListener(new SuiviTexte(bouton, nom));
        bouton.setText(texte);
        return bouton;
    }

    public final android.view.View case_(android.view.View bouton) {
        ViewParent parent = bouton.getParent();
        // Falls back to the view itself when it was not built by bouton or has not been wrapped.
        return parent instanceof CaseBoutonCalyne ? (CaseBoutonCalyne) parent : bouton;
    }

    public final LinearLayout.LayoutParams place(UiKit ui, boolean premier) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only buttons after the first get a start margin, which is 1.4 % of the screen width.
        if (!premier) params.setMarginStart(ui.vw(0.014f));
        return params;
    }

    // Sépare le texte posé sur le bouton entre le rond et le libellé affiché dessous
    public static final class SuiviTexte implements TextWatcher {
        private final Button rond;
        private final TextView nom;
        private boolean enCours;

        public SuiviTexte(Button rond, TextView nom) {
            this.rond = rond;
            this.nom = nom;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Set while the watcher rewrites the button text, because that rewrite calls
            // afterTextChanged again; returning early here prevents endless recursion.
            if (enCours) return;
            String contenu = s != null ? s.toString() : "";
            Pair d = RegleBoutonsFicheCalyne.INSTANCE.decouper(contenu);
            String texteBouton = (String) d.getFirst();
            CharSequence texteNom = (String) d.getSecond();
            boolean avecNom = texteNom.length() > 0;
            // The label, tag and content description change only when there is a name or the text
            // had to be split. Plain text with an empty name leaves the previous label in place.
            if (avecNom || !contenu.equals(texteBouton)) {
                nom.setText(texteNom);
                rond.setTag(texteNom);
                rond.setContentDescription(texteNom);
            }
            if (!contenu.equals(texteBouton)) {
                enCours = true;
                rond.setText(texteBouton);
                enCours = false;
            }
        }
    }
}
