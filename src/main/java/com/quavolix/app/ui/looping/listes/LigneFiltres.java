/*
 * Builds a horizontal row holding a static label and five focusable text buttons whose clicks go
 * to the callbacks given at construction; the three dropdown buttons pass their Sorte to choix.
 * peindre is the only place labels and active flags are set, so the buttons show no text until it
 * is called. Each repaint of a button reads the actifs map and the button's own focus. The left
 * and right arrows are stopped at the first and last visible button.
 */
package com.quavolix.app.ui.looping.listes;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.looping.StyleLooping;
import com.quavolix.app.ui.marvin.MarvinVues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;
import unnamed.ArrayUtils;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import unnamed.ErreurImpossible;
import kotlin.Unit;

/**
 * La barre « Filtrer » : un libellé puis les boutons langue, année, première
 * lettre, effacer et tri ; accent pour un filtre actif ou au focus.
 */
public final class LigneFiltres extends LinearLayout {
    /**
     * The button height before it is scaled through vues.px.
     */
    public static final int HAUTEUR = 54;
    public static final Companion Companion = new Companion();

    private final MarvinVues vues;
    private final int accent;
    /**
     * Called each time any of the five buttons gains focus; when it is null, nothing is called.
     */
    private Function0 surFocus;
    private final Activity activity;

    private final TextView filtrer;
    private final TextView langue;
    private final TextView annee;
    private final TextView lettre;
    private final TextView effacer;
    private final TextView tri;
    /**
     * The fixed order langue, annee, lettre, effacer, tri sets the layout order and decides which
     * buttons count as the ends of the row.
     */
    private final List<TextView> boutons;
    /**
     * Only the three dropdown buttons get entries here; a missing entry reads as inactive.
     */
    private final HashMap<TextView, Boolean> actifs = new HashMap<>();

    /** Les trois déroulants. */
    public enum Sorte { LANGUE, ANNEE, LETTRE }

    public LigneFiltres(MarvinVues vues, int accent, Function1 choix,
                        Function0 onEffacer, Function0 onTri) {
        super(vues.getActivity());
        this.vues = vues;
        this.accent = accent;
        // activity is assigned before any call to bouton(...), because bouton reads it to build
        // each TextView and its typeface.
        Activity a = this.activity = vues.getActivity();

        // Libellé « Filtrer ».
        filtrer = new TextView(a);
        filtrer.setText(Tr.INSTANCE.t("Filtrer"));
        filtrer.setTextColor(StyleLooping.INSTANCE.getTexteDiscret());
        filtrer.setTypeface(StyleLooping.INSTANCE.policeTexteDemi(a));
        filtrer.setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(24));
        filtrer.setIncludeFontPadding(false);
        filtrer.setFocusable(false);

        langue = bouton(() -> {
            choix.invoke(Sorte.LANGUE);
            return Unit.INSTANCE;
        });
        annee = bouton(() -> {
            choix.invoke(Sorte.ANNEE);
            return Unit.INSTANCE;
        });
        lettre = bouton(() -> {
            choix.invoke(Sorte.LETTRE);
            return Unit.INSTANCE;
        });
        effacer = bouton(() -> {
            onEffacer.invoke();
            return Unit.INSTANCE;
        });
        tri = bouton(() -> {
            onTri.invoke();
            return Unit.INSTANCE;
        });
        // The key listeners read boutons only when a key is pressed, so building the list after
        // the buttons works.
        boutons = ArrayUtils.listOf(langue, annee, lettre, effacer, tri);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // With clipping off, a focused button scaled up to 1.05 can draw past the row's bounds.
        setClipChildren(false);
        setClipToPadding(false);

        LayoutParams pFiltrer = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pFiltrer.setMarginEnd(vues.px(18));
        addView(filtrer, pFiltrer);
        for (TextView b : boutons) {
            LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, vues.px(HAUTEUR));
            p.setMarginEnd(vues.px(14));
            addView(b, p);
        }
        // Stays hidden until peindre reports an active filter.
        effacer.setVisibility(GONE);
    }

    private TextView bouton(Function0 onClic) {
        Activity a = activity;
        TextView b = new TextView(a);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(StyleLooping.INSTANCE.policeTexteDemi(a));
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(24));
        b.setIncludeFontPadding(false);
        b.setMaxLines(1);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setPadding(vues.px(22), 0, vues.px(22), 0);
        b.setFocusable(true);
        // Not focusable in touch mode, so a tap clicks at once instead of only moving focus.
        b.setFocusableInTouchMode(false);
        b.setClickable(true);
        b.setOnClickListener(vue -> onClic.invoke());
        // On gaining focus the button is repainted and scales to 1.05 over 120 ms; on losing it,
        // it scales back to 1.
        b.setOnFocusChangeListener((vue, aFocus) -> {
            if (aFocus && surFocus != null) surFocus.invoke();
            TextView texte = (TextView) vue;
            peindreBouton(texte);
            texte.animate().scaleX(aFocus ? 1.05f : 1f).scaleY(aFocus ? 1.05f : 1f).setDuration(120L).start();
        });
        // Bloque les flèches gauche/droite aux extrémités des boutons visibles.
        b.setOnKeyListener((vue, code, event) -> {
            // Only key-down events are examined; key-up passes through.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            List<TextView> visibles = new ArrayList<>();
            for (TextView autre : boutons) {
                // The list is rebuilt on each press because effacer comes and goes. With no active
                // filter the ends are langue and tri.
                if (autre.getVisibility() == VISIBLE) visibles.add(autre);
            }
            // Returning true consumes the arrow at either end, so focus cannot leave the row
            // sideways; other keys are not consumed.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) return vue == CollectionUtils.first(visibles);
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) return vue == CollectionUtils.last(visibles);
            return false;
        });
        return b;
    }

    public View entree() {
        // langue is the first button in the row.
        return langue;
    }

    public TextView getAnnee() {
        return annee;
    }

    public TextView getEffacer() {
        return effacer;
    }

    public TextView getLangue() {
        return langue;
    }

    public TextView getLettre() {
        return lettre;
    }

    public Function0 getSurFocus() {
        return surFocus;
    }

    public TextView getTri() {
        return tri;
    }

    public void peindre(String langueTxt, boolean langueActif, String anneeTxt,
                        boolean anneeActif, String lettreTxt, boolean lettreActif,
                        String triTxt) {
        Tr tr = Tr.INSTANCE;
        langue.setText(tr.t("Langue") + "  " + langueTxt);
        annee.setText(tr.t("Année") + "  " + anneeTxt);
        lettre.setText(tr.t("Première lettre") + "  " + lettreTxt);
        effacer.setText(tr.t("Effacer"));
        // The tri label is formatted through Tr.f with a %1$s placeholder, while the others join
        // the translation and the value with two spaces.
        tri.setText(tr.f("Tri : %1$s", new Object[]{triTxt}));
        actifs.put(langue, langueActif);
        actifs.put(annee, anneeActif);
        actifs.put(lettre, lettreActif);
        boolean quelque = langueActif || anneeActif || lettreActif;
        // Focus has to move before effacer becomes GONE; otherwise the focused view would vanish
        // and the system would choose where focus lands.
        if (!quelque && effacer.hasFocus()) lettre.requestFocus(); // le bouton disparaît
        effacer.setVisibility(quelque ? VISIBLE : GONE);
        // Every button is repainted so the new active flags take effect.
        for (TextView b : boutons) peindreBouton(b);
    }

    private void peindreBouton(TextView b) {
        // A missing entry counts as false, which covers effacer and tri.
        boolean filtre = Boolean.TRUE.equals(actifs.get(b));
        boolean focus = b.hasFocus();
        b.setTextColor(filtre || focus ? StyleLooping.INSTANCE.getTexte() : StyleLooping.INSTANCE.getTexteDoux());
        // Focus takes priority over an active filter. Focus gets an accent fill at alpha 46 with a
        // px(4) border of at least 2. An active filter gets alpha 34 with a px(3) border of at
        // least 2. Otherwise the button gets the case colours with a px(1) border of at least 1.
        b.setBackground(focus
                ? StyleLooping.INSTANCE.fondUni(
                Color.argb(46, Color.red(accent), Color.green(accent), Color.blue(accent)),
                vues.px(27), accent, Math.max(2, vues.px(4)))
                : filtre
                ? StyleLooping.INSTANCE.fondUni(
                Color.argb(34, Color.red(accent), Color.green(accent), Color.blue(accent)),
                vues.px(27), accent, Math.max(2, vues.px(3)))
                : StyleLooping.INSTANCE.fondUni(StyleLooping.INSTANCE.getCaseFond(),
                vues.px(27), StyleLooping.INSTANCE.getCaseTrait(), Math.max(1, vues.px(1))));
    }

    public void setSurFocus(Function0 surFocus) {
        this.surFocus = surFocus;
    }

    public TextView bouton(Sorte sorte) {
        switch (sorte) {
            case LANGUE:
                return langue;
            case ANNEE:
                return annee;
            case LETTRE:
                return lettre;
            default:
                // The switch covers every Sorte, so this branch is not reached; the return after
                // it only satisfies Java's rule that a value must be returned.
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
