/*
 * Horizontal, focusable row for one country: a CaseCochee, a round badge with the uppercased code,
 * the name, and an optional muted secondary label. Clicking, or releasing the centre or Enter key,
 * calls bascule. Checking is allowed only when peutCocher returns true, while unchecking always
 * goes through. Each change is reported to surChange. Focus repaints the background highlight.
 * griser only dims the row and records the flag.
 */
package com.quavolix.app.ui.guides;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.ui.common.UiKit;

import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Ligne cochable d'un pays : case, pastille du code, nom et libellé secondaire
 * facultatif.
 */
public final class LignePays extends LinearLayout {

    private final CaseCochee laCase;
    private final Function1 surChange;
    private final Function0 peutCocher;
    private boolean grisee;

    /**
     * The accessibility description joins the labels, so "A" with "B" gives "A, B", and "A" alone
     * when the second label is null.
     */
    public LignePays(Context contexte, UiKit kit, String libelle, String sousLibelle, String code, int couleur, boolean etatInitial, Function0 peutCocher, Function1 surChange) {
        super(contexte);

        // Consulted only when going from unchecked to checked.
        this.peutCocher = peutCocher;
        this.surChange = surChange;
        CaseCochee caseCochee = new CaseCochee(contexte);
        this.laCase = caseCochee;
        // 0 is horizontal.
        setOrientation(0);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(true);
        setClickable(true);
        setContentDescription(libelle.concat(sousLibelle != null ? ", ".concat(sousLibelle) : ""));
        setMinimumHeight(kit.touch(kit.vh(0.082f)));
        setPadding(kit.vw(0.012f), kit.vh(0.008f), kit.vw(0.012f), kit.vh(0.008f));
        // The initial state is set straight on the box, so surChange is not called for it.
        caseCochee.setCochee(etatInitial);
        int tailleCase = kit.vw(0.024f);
        addView(caseCochee, new LayoutParams(tailleCase, tailleCase));
        int taillePastille = kit.vw(0.03f);
        TextView textView = new TextView(contexte);
        // Locale.ROOT keeps the uppercasing the same whatever the device language.
        textView.setText(code.toUpperCase(Locale.ROOT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(-1);
        // Style 1 is bold. Shape 1 on the badge below is GradientDrawable.OVAL.
        textView.setTypeface(textView.getTypeface(), 1);
        kit.textPx(textView, 0.019f);
        textView.setIncludeFontPadding(false);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        gradientDrawable.setColor(couleur);
        textView.setBackground(gradientDrawable);
        LayoutParams layoutParams = new LayoutParams(taillePastille, taillePastille);
        layoutParams.setMarginStart(kit.vw(0.014f));
        addView(textView, layoutParams);
        TextView textView2 = new TextView(contexte);
        textView2.setTextColor(-1);
        kit.textPx(textView2, 0.03f);
        textView2.setIncludeFontPadding(false);
        textView2.setText(libelle);
        LayoutParams layoutParams2 = new LayoutParams(-2, -2);
        layoutParams2.setMarginStart(kit.vw(0.014f));
        addView(textView2, layoutParams2);
        if (sousLibelle != null) {
            TextView textView3 = new TextView(contexte);
            textView3.setTextColor(-3681538);
            kit.textPx(textView3, 0.026f);
            textView3.setIncludeFontPadding(false);
            // The secondary label gets a middle-dot prefix and is added only when it is non-null.
            textView3.setText("·  " + sousLibelle);
            LayoutParams layoutParams3 = new LayoutParams(-2, -2);
            layoutParams3.setMarginStart(kit.vw(0.008f));
            addView(textView3, layoutParams3);
        }
        // Painted unfocused at first, so the background is set before any focus event.
        peindre(false);
        setOnFocusChangeListener((view, aLeFocus) -> peindre(aLeFocus));
        setOnClickListener(view -> bascule());
        // Centre du pavé (23) ou Entrée (66), au relâchement de la touche.
        setOnKeyListener((view, keyCode, event) -> {
            // Action 1 is ACTION_UP, so holding the key toggles once and not on every repeat.
            if (event.getAction() == 1 && (keyCode == 23 || keyCode == 66)) {
                bascule();
                return true;
            }
            return false;
        });
    }

    // Arguments par défaut : sans peutCocher (bit 0x80), cocher est toujours permis.
    public LignePays(Context contexte, UiKit kit, String libelle, String sousLibelle, String code, int couleur, boolean etatInitial, Function0 peutCocher, Function1 surChange, int masque, DefaultConstructorMarker marqueur) {
        // Of the mask, only bit 128 is read. When it is set, the given peutCocher is replaced by
        // one that always allows checking.
        this(contexte, kit, libelle, sousLibelle, code, couleur, etatInitial, (masque & 128) != 0 ? () -> true : peutCocher, surChange);
    }

    /**
     * A new background is made on each focus change. The stroke is added only when focused, and
     * without focus the fill is transparent.
     */
    private final void peindre(boolean aLeFocus) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(40.0F);
        gradientDrawable.setColor(aLeFocus ? 619999926 : 0);
        if (aLeFocus) {
            gradientDrawable.setStroke(6, -757066);
        }
        setBackground(gradientDrawable);
    }

    public final boolean getCochee() { return this.laCase.getCochee(); }

    public final boolean getGrisee() { return this.grisee; }

    /**
     * Private, so after construction the state changes only through bascule.
     */
    private final void setCochee(boolean cochee) {
        this.laCase.setCochee(cochee);
    }

    /**
     * Any running animation is cancelled and the horizontal offset reset, so the row settles in
     * place before its alpha changes. bascule does not read grisee.
     */
    public final void griser(boolean grisee) {
        this.grisee = grisee;
        animate().cancel();
        setTranslationX(0.0f);
        setAlpha(grisee ? 0.35f : 1.0f);
    }

    /**
     * Unchecked with peutCocher false leaves the row unchanged and skips surChange. Otherwise the
     * state flips, and surChange receives the new value, for example true after checking.
     */
    public final void bascule() {
        if (!getCochee() && !(Boolean) this.peutCocher.invoke()) {
            return;
        }
        setCochee(!getCochee());
        this.surChange.invoke(getCochee());
    }
}
