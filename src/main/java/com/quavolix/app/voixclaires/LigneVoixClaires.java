/*
 * Builds the "Voix claires" settings row in code and keeps it in step with ReglageVoixClaires.
 * construire creates a vertical layout with three choice buttons, a level row shown only for
 * VOIX_CLAIRES, and a hint text. It then paints everything and hooks a listener that repaints on
 * setting changes while attached. Clicks go to the setting, then peindre repaints from the stored
 * state and repeindre notifies the enclosing screen. Each button's active flag lives in its tag so
 * focus changes can repaint it. The amp flag is read once; when set, every button is disabled and
 * the hint turns amber.
 */
package com.quavolix.app.voixclaires;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.ui.common.UiKit;
import com.quavolix.app.voixclaires.RegleVoixClaires.Choix;
import com.quavolix.app.voixclaires.RegleVoixClaires.Niveau;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import unnamed.Failure;
import unnamed.ArrayUtils;
import kotlin.Unit;

/**
 * La ligne « Voix claires » des réglages, construite en code. Deux étages : quelle voie lit la
 * sortie (origine, égaliseur, voix claires) puis, pour les voix claires, le niveau (moyen, fort).
 *
 * Quand l’ampli décode le son, la ligne est grisée et une phrase de rappel dit quoi faire.
 */
public final class LigneVoixClaires {

    /**
     * Also used as the key passed to Tr.t; the text shown is its translation.
     */
    public static final String PHRASE_AMPLI = "Le son part tel quel à l’ampli : utilisez la fonction voix de votre ampli ou de votre barre de son.";

    public static final Companion Companion = new Companion();

    private final Activity activity;
    private final UiKit ui;
    private final Function0 repeindre;
    /**
     * Package-visible so the attach listener can subscribe to it and re-read it.
     */
    final ReglageVoixClaires reglage;
    /**
     * Read once in the constructor; a later change of the amp setting is not seen by this
     * instance.
     */
    private final boolean ampli;
    private final int accent;
    private final int ink;
    private final int muted;
    private final int trait;
    private final int surface;
    /**
     * Insertion-ordered and keyed by enum: one button per choice, repainted in the order they were
     * added.
     */
    private final LinkedHashMap<Choix, Button> boutons;
    private final LinkedHashMap<Niveau, Button> niveaux;
    /**
     * Null until construire runs; peindre and griser dereference this and phrase, so they must
     * only run after construire.
     */
    private LinearLayout rangeeNiveaux;
    private TextView phrase;
    /**
     * Set and cleared by EcouteReglageVoixClaires on attach and detach; null means not
     * subscribed.
     */
    SharedPreferences.OnSharedPreferenceChangeListener ecouteur;

    public LigneVoixClaires(final Activity activity, final UiKit ui, final Function0 repeindre) {
        activity.getClass();
        ui.getClass();
        repeindre.getClass();
        this.activity = activity;
        this.ui = ui;
        this.repeindre = repeindre;
        this.reglage = new ReglageVoixClaires(activity);
        boolean parDefaut = false;
        Object result;
        try {
            result = new SettingsStore(activity).ampDecoding();
        } catch (Throwable e) {
            result = new Failure(e);
        }

        // If SettingsStore throws, the Failure branch falls back to false, so the row stays
        // usable when the amp setting cannot be read.
        this.ampli = ((Boolean) (result instanceof Failure ? parDefaut : result)).booleanValue();
        this.accent = this.ui.highlightColor();
        this.ink = Color.rgb(242, 245, 250);
        this.muted = Color.rgb(183, 193, 209);
        this.trait = Color.rgb(58, 69, 88);
        this.surface = Color.rgb(28, 34, 48);
        this.boutons = new LinkedHashMap<>();
        this.niveaux = new LinkedHashMap<>();
    }

    /**
     * Builds a focusable button for remote-control navigation; setFocusableInTouchMode(false)
     * means touch does not move focus.
     */
    private final Button bouton(final String texte, final Function0 clic) {
        Button bouton = new Button(this.activity);
        bouton.setId(View.generateViewId());
        bouton.setText(texte);
        bouton.setAllCaps(false);
        bouton.setFocusable(true);
        bouton.setFocusableInTouchMode(false);
        this.ui.textPx(bouton, 0.019f);
        // Style 1 is Typeface.BOLD.
        bouton.setTypeface(bouton.getTypeface(), 1);
        bouton.setIncludeFontPadding(false);
        int i = 0;
        // Minimum sizes are zeroed so the layout params and padding passed by the caller alone
        // decide the size.
        bouton.setMinHeight(i);
        bouton.setMinimumHeight(i);
        bouton.setMinWidth(i);
        bouton.setMinimumWidth(i);
        bouton.setPadding(this.ui.vw(0.014f), i, this.ui.vw(0.014f), i);
        // Removes the default press animation and elevation, so state is shown only by the
        // background that peindreBouton draws.
        bouton.setStateListAnimator((android.animation.StateListAnimator) null);
        bouton.setElevation(0.0f);
        bouton.setOnClickListener(v -> clic.invoke());
        // Repeint le contour au gain ou à la perte du focus, en gardant l’état choisi mémorisé dans le tag.
        bouton.setOnFocusChangeListener((v, aLeFocus) -> {
            Button vue = (Button) v;
            // Objects.equals copes with a tag that is not yet set, treating it as inactive.
            this.peindreBouton(vue, Objects.equals(vue.getTag(), Boolean.TRUE));
        });
        // Initial paint as inactive, which also sets the tag to false before the first focus
        // change.
        this.peindreBouton(bouton, false);
        return bouton;
    }

    /**
     * Switching on a null choix throws. Each case only writes the setting; the repaint reads the
     * result back from reglage rather than trusting choix.
     */
    private final void choisir(final Choix choix) {
        switch (choix) {
            case ORIGINE:
                this.reglage.choisirOrigine();
                break;
            case EGALISEUR:
                this.reglage.choisirEgaliseur();
                break;
            case VOIX_CLAIRES:
                this.reglage.choisirVoixClaires();
                break;
        }

        // Repaints this row, then tells the enclosing screen, whose other rows may depend on the
        // same setting.
        this.peindre();
        this.repeindre.invoke();
    }

    /**
     * Needs phrase already built; called at the end of construire. It overrides the muted colour
     * set there with amber, bold text.
     */
    private final void griser(final LinearLayout linearLayout) {
        this.griserInerte((View) linearLayout);
        TextView texteAffiche = this.phrase;
        texteAffiche.setTextColor(Color.rgb(255, 196, 92));
        texteAffiche.setTypeface(texteAffiche.getTypeface(), 1);
    }

    /**
     * Source of truth is always reglage. Choice and effective level are re-read on every repaint,
     * so this can run after any outside change.
     */
    final void peindre() {
        Choix choix = this.reglage.choix();
        Niveau niveau = this.reglage.niveauEffectif();
        for (Map.Entry<Choix, Button> entry : this.boutons.entrySet()) {
            this.peindreBouton(entry.getValue(), entry.getKey() == choix);
        }

        for (Map.Entry<Niveau, Button> entry2 : this.niveaux.entrySet()) {
            this.peindreBouton(entry2.getValue(), entry2.getKey() == niveau);
        }

        // The level row takes no space unless VOIX_CLAIRES is chosen.
        this.rangeeNiveaux.setVisibility(choix == Choix.VOIX_CLAIRES ? View.VISIBLE : View.GONE);

        String texte;
        // The amp hint wins over the VOIX_CLAIRES hint; with no amp and another choice, the text
        // is empty.
        if (this.ampli) {
            texte = Tr.INSTANCE.t(PHRASE_AMPLI);
        } else if (choix == Choix.VOIX_CLAIRES) {
            texte = Tr.INSTANCE.t("Les voix passent devant la musique et les bruits. Pour mieux comprendre les dialogues.");
        } else {
            texte = "";
        }

        TextView texteAffiche = this.phrase;
        texteAffiche.setText(texte);
        CharSequence affiche = texteAffiche.getText();
        // An empty hint is set to GONE, so choosing ORIGINE without an amp leaves no blank line
        // under the buttons.
        texteAffiche.setVisibility(affiche == null || affiche.length() == 0 ? 8 : 0);
    }

    /**
     * Records actif in the tag for the focus listener. The fill is the accent when active, the
     * surface otherwise. Example: a focused inactive button gets the surface fill with a 3-wide
     * white border; an unfocused active one gets the accent fill with a 2-wide accent border.
     */
    private final void peindreBouton(final Button button, final boolean actif) {
        button.setTag(Boolean.valueOf(actif));
        int fond = (actif ? this.accent : this.surface);
        // -1 is the colour int 0xFFFFFFFF, opaque white, used for both the focus border and the
        // text.
        int blanc = -1;
        button.setBackground(this.ui.roundedBackground(fond, 14.0f, button.isFocused() ? blanc : (actif ? this.accent : this.trait), button.isFocused() ? 3 : 2));
        button.setTextColor(blanc);
    }

    public final LinearLayout construire() {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(0, this.ui.vh(0.012f), 0, 0);
        LinearLayout linearLayout2 = new LinearLayout(this.activity);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
        int i = 0;
        // i counts position, so only buttons after the first get a start margin.
        for (Object element : ArrayUtils.listOf(new Pair[]{new Pair(Choix.ORIGINE, Tr.INSTANCE.t("Son d’origine")), new Pair(Choix.EGALISEUR, Tr.INSTANCE.t("Égaliseur")), new Pair(Choix.VOIX_CLAIRES, Tr.INSTANCE.t("Voix claires"))})) {
            int i2 = i + 1;
            Pair couple = (Pair) element;
            Choix choix = (Choix) couple.getFirst();
            Button btn = this.bouton((String) couple.getSecond(), () -> {
                this.choisir(choix);
                return Unit.INSTANCE;
            });
            this.boutons.put(choix, btn);
            // -2 is WRAP_CONTENT for the width; the height comes from ui.touch applied to a
            // fraction of the view height.
            ViewGroup.MarginLayoutParams marges = new LinearLayout.LayoutParams(-2, this.ui.touch(this.ui.vh(0.054f)));
            if (i > 0) {
                marges.setMarginStart(this.ui.vw(0.008f));
            }
            linearLayout2.addView(btn, (ViewGroup.LayoutParams) marges);
            i = i2;
        }

        linearLayout.addView(linearLayout2);
        LinearLayout linearLayout3 = new LinearLayout(this.activity);
        linearLayout3.setOrientation(0);
        linearLayout3.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout3.setPadding(0, this.ui.vh(0.008f), 0, 0);
        // Stored before the loop, because the loop adds the level buttons through this field.
        this.rangeeNiveaux = linearLayout3;
        i = 0;
        for (Object element2 : ArrayUtils.listOf(new Pair[]{new Pair(Niveau.MOYEN, Tr.INSTANCE.t("Moyen")), new Pair(Niveau.FORT, Tr.INSTANCE.t("Fort"))})) {
            int i3 = i + 1;
            Pair couple2 = (Pair) element2;
            Niveau niveau = (Niveau) couple2.getFirst();
            // Level clicks bypass choisir: they write only the level, then repaint and notify in
            // the same order.
            Button btn2 = this.bouton((String) couple2.getSecond(), () -> {
                this.reglage.choisirNiveau(niveau);
                this.peindre();
                this.repeindre.invoke();
                return Unit.INSTANCE;
            });
            this.niveaux.put(niveau, btn2);
            ViewGroup par = this.rangeeNiveaux;
            ViewGroup.MarginLayoutParams marges2 = new LinearLayout.LayoutParams(-2, this.ui.touch(this.ui.vh(0.05f)));
            if (i > 0) {
                marges2.setMarginStart(this.ui.vw(0.008f));
            }
            par.addView((View) btn2, (ViewGroup.LayoutParams) marges2);
            i = i3;
        }

        linearLayout.addView(this.rangeeNiveaux);
        TextView textView = new TextView(this.activity);
        int color = this.muted;
        textView.setTextColor(color);
        this.ui.textPx(textView, 0.016f);
        textView.setIncludeFontPadding(false);
        i = 0;
        textView.setPadding(i, this.ui.vh(0.008f), i, i);
        // Must be assigned before peindre on the next lines, which sets its text and visibility.
        this.phrase = textView;
        linearLayout.addView(textView);
        // First paint once all views exist, so the initial state matches the stored setting before
        // display.
        this.peindre();
        // Subscription is tied to window attachment rather than to construire, so a row not on
        // screen does not keep listening.
        linearLayout.addOnAttachStateChangeListener(new EcouteReglageVoixClaires(this));
        if (this.ampli) {
            // Runs after peindre so the greyed look and amber hint are not overwritten by the
            // paint.
            this.griser(linearLayout);
        }
        return linearLayout;
    }

    /** Rend inertes et pâlit tous les boutons contenus dans la vue. */
    private final void griserInerte(final View view) {
        if (view instanceof Button) {
            view.setEnabled(false);
            view.setFocusable(false);
            view.setClickable(false);
            view.setAlpha(0.35f);
            return;
        }
        if (view instanceof ViewGroup) {
            int i = 0;
            for (int n = ((ViewGroup) view).getChildCount(); i < n; ++i) {
                ViewGroup viewGroup = (ViewGroup) view;
                View child = viewGroup.getChildAt(i);
                child.getClass();
                this.griserInerte(child);
            }
        }
    }

    public static final class Companion {
        private Companion() {
            super();
        }
    }
}
