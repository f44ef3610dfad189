/*
 * Shows a status row (text, a mascot view and a horizontal progress bar) at the bottom of a parent
 * layout and refreshes it about once a second. monter builds the row and starts the one-second
 * tour on the main-thread handler. When posee holds and no read is pending, tour hands a
 * ReadingRunnable to fil; lireReleve reads the releve, logs failures and posts finLecture back to
 * the handler. finLecture feeds the result through appliquer into RegleBarreEtat.suivant, keeping
 * memoire between rounds, and montrer updates the views. The row is hidden whenever it would
 * overlap a zone from choisissables, re-checked on every global layout; liberer ends the cycle and
 * detaches everything.
 */
package com.quavolix.app.ui.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import com.quavolix.app.messages.Erreurs;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.ClockSource;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EqualsUtil;
import unnamed.LayoutListener;
import unnamed.ReadingRunnable;
import kotlin.Unit;
import unnamed.Failure;
import unnamed.ResultUtils;

public final class BarreEtatAccueil {
    private final Activity activity;
    /**
     * Gate checked on every tour and before every display; when it returns false the row is hidden
     * and memoire is reset.
     */
    final Function0 posee;
    /**
     * Produces the releve; it is called inside lireReleve, and any Throwable it raises is caught
     * there.
     */
    final Function0 releve;
    /**
     * Receives the read as a runnable, so where and when the read runs is up to this formatter.
     */
    final Function1 fil;
    /**
     * Given the row, returns the zones it must not cover; both montrer and apresMiseEnPage pass
     * the result to RegleBarreEtat.recouvre.
     */
    private final Function1 choisissables;
    /**
     * Time value passed to RegleBarreEtat.suivant with each releve.
     */
    private final Function0 horloge;

    public BarreEtatAccueil(Activity activity, Function0 posee, Function0 releve, Function1 fil, Function1 choisissables, Function0 horloge) {
        this.activity = activity;
        this.posee = posee;
        this.releve = releve;
        this.fil = fil;
        this.choisissables = choisissables;
        this.horloge = horloge;
        this.handler = new Handler(Looper.getMainLooper());
        this.memoire = new RegleBarreEtat.Memoire(false, null, 0, null, 0, 31, null);
        this.surMiseEnPage = new LayoutListener(this, (byte) 1);
        this.tour = new Runnable() {
            @Override
            public void run() {
                // Set by liberer; returning here without reposting ends the one-second loop.
                if (arretee) {
                    return;
                }
                boolean estPosee = ((Boolean) posee.invoke()).booleanValue();
                BarreEtatAccueil accueil = BarreEtatAccueil.this;
                if (!estPosee) {
                    // Leaving the posee state discards the rule's memory, so the next posee period
                    // starts from the same default Memoire as the constructor.
                    accueil.memoire = new RegleBarreEtat.Memoire(false, null, 0, null, 0, 31, null);
                    BarreEtatAccueil.this.montrer(null);
                } else if (!accueil.lectureEnCours) {
                    BarreEtatAccueil.this.lectureEnCours = true;
                    BarreEtatAccueil accueilLecture = BarreEtatAccueil.this;
                    Object resultat;
                    try {
                        accueilLecture.fil.invoke(new ReadingRunnable(this, BarreEtatAccueil.this, (byte) 16));
                        resultat = Unit.INSTANCE;
                    } catch (Throwable e) {
                        resultat = new Failure(e);
                    }
                    BarreEtatAccueil accueilEchec = BarreEtatAccueil.this;
                    // La lecture n'a pas pu être lancée : on pourra réessayer au prochain tour.
                    if (ResultUtils.exceptionOrNull(resultat) != null) {
                        accueilEchec.lectureEnCours = false;
                    }
                }
                // The tour reposts itself in every branch, including while a read is still
                // pending.
                BarreEtatAccueil.this.handler.postDelayed(this, 1000L);
            }
        };
    }

    /**
     * Bit 32 of masque selects a ClockSource instead of the given horloge: masque 32 ignores
     * horloge, masque 0 keeps it.
     */
    public BarreEtatAccueil(Activity activity, Function0 posee, Function0 releve, Function1 fil, Function1 choisissables, Function0 horloge, int masque, DefaultConstructorMarker marqueur) {
        this(activity, posee, releve, fil, choisissables, (masque & 32) != 0 ? new ClockSource((byte) 15) : horloge);
    }

    final Handler handler;
    boolean arretee;
    boolean lectureEnCours;
    RegleBarreEtat.Memoire memoire;

    private final ViewTreeObserver.OnGlobalLayoutListener surMiseEnPage;

    private final Runnable tour;

    private LinearLayout ligne;
    private TextView texte;
    private ProgressBar barre;
    private View mascotte;

    final void appliquer(RegleBarreEtat.Releve releve) {
        // posee is checked again because it may have changed while the read was running.
        if (!((Boolean) this.posee.invoke()).booleanValue()) {
            montrer(null);
            return;
        }
        // suivant returns both the new memory and what to display; memoire is replaced first so
        // the next releve builds on this round.
        RegleBarreEtat.Resultat resultatSuivant = RegleBarreEtat.INSTANCE.suivant(this.memoire, releve, ((Number) this.horloge.invoke()).longValue());
        this.memoire = resultatSuivant.getMemoire();
        montrer(resultatSuivant.getAffichage());
    }

    public final void liberer() {
        // Set before the views go away so a tour or finLecture that is already queued returns
        // early instead of touching them.
        this.arretee = true;
        this.handler.removeCallbacks(this.tour);
        View vue = this.ligne;
        if (vue != null) {
            Object parent = vue.getParent();
            ViewGroup it = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (it != null) {
                // The layout listener was registered on the parent's observer in monter, so it is
                // removed from that same parent; if the row was already detached, nothing here
                // runs.
                it.getViewTreeObserver().removeOnGlobalLayoutListener(this.surMiseEnPage);
                it.removeView(vue);
            }
        }
    }

    /**
     * Must run before any display: montrer returns early while ligne is null. The row starts GONE
     * and the first tour fires one second after this call.
     */
    public final void monter(ViewGroup parent) {
        final UiKit uiKit = new UiKit(this.activity);
        final TextView textView = new TextView(this.activity);
        textView.setTextColor(-1);
        uiKit.textPx(textView, 0.017f);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setFocusable(false);
        textView.setClickable(false);
        LinearLayout linearLayoutLigneMascotte = LignePreparationGuideKt.ligneMascotte(this.activity, textView, uiKit.vh(0.012f));
        linearLayoutLigneMascotte.setVisibility(View.GONE);
        linearLayoutLigneMascotte.setFocusable(false);
        linearLayoutLigneMascotte.setClickable(false);
        // Les enfants de la ligne ne prennent jamais le focus.
        linearLayoutLigneMascotte.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        linearLayoutLigneMascotte.setElevation(uiKit.dp(12));
        AppTheme theme = AppTheme.INSTANCE;
        // Bottom margin as a fraction of viewport height: 0.095 when getMarvin is set on a
        // non-tablet, otherwise 0.17 when getLooping is set, otherwise 0.006.
        int margeBas = uiKit.vh(theme.getMarvin() && !Viewport.INSTANCE.getTablette() ? 0.095f : theme.getLooping() ? 0.17f : 0.006f);
        ProgressBar progressBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        progressBar.setFocusable(false);
        progressBar.setProgressTintList(ColorStateList.valueOf(uiKit.highlightColor()));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(uiKit.vw(0.08f), uiKit.vh(0.012f));
        layoutParams.setMarginStart(uiKit.vw(0.008f));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayoutLigneMascotte.addView(progressBar, layoutParams);
        this.barre = progressBar;
        // Wrap-content on both axes; place relies on this gravity when it centres the zone and
        // measures up from the bottom.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layoutParams2.bottomMargin = margeBas;
        parent.addView(linearLayoutLigneMascotte, layoutParams2);
        this.ligne = linearLayoutLigneMascotte;
        this.texte = textView;
        // Index 0 is the mascot view built by ligneMascotte; the progress bar was appended after
        // it.
        this.mascotte = linearLayoutLigneMascotte.getChildAt(0);
        parent.getViewTreeObserver().addOnGlobalLayoutListener(this.surMiseEnPage);
        this.handler.postDelayed(this.tour, 1000L);
    }

    /**
     * Can only hide the row, never show it: it acts only while the row is VISIBLE and hides it if
     * posee fails, no zone is available, or the zone overlaps a selectable area.
     */
    public static final void apresMiseEnPage(BarreEtatAccueil accueil) {
        LinearLayout linearLayout = accueil.ligne;
        if (linearLayout == null || accueil.arretee || linearLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        RegleBarreEtat.Zone zone = accueil.place(linearLayout);
        if (!((Boolean) accueil.posee.invoke()).booleanValue() || zone == null || RegleBarreEtat.INSTANCE.recouvre(zone, (List) accueil.choisissables.invoke(linearLayout))) {
            linearLayout.setVisibility(View.GONE);
        }
    }

    public static final void finLecture(BarreEtatAccueil accueil, RegleBarreEtat.Releve releve) {
        // Cleared before the null and arretee checks so that a failed or discarded read still lets
        // the next tour start a new one.
        accueil.lectureEnCours = false;
        if (releve == null || accueil.arretee) {
            return;
        }
        accueil.appliquer(releve);
    }

    public static final void lireReleve(Runnable tour, BarreEtatAccueil accueil) {
        Object lu;
        try {
            lu = (RegleBarreEtat.Releve) accueil.releve.invoke();
        } catch (Throwable e) {
            lu = new Failure(e);
        }
        // ResultUtils.exceptionOrNull yields the Throwable held by a Failure, or null on success; a failed read is logged
        // and then treated as a null releve.
        Throwable erreur = ResultUtils.exceptionOrNull(lu);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("barre", "lire l'état des tâches", erreur);
        }
        final RegleBarreEtat.Releve releve = (RegleBarreEtat.Releve) (lu instanceof Failure ? null : lu);
        // Posted to the main-thread handler so that finLecture and the view updates run on the UI
        // thread.
        accueil.handler.post(new ReadingRunnable(accueil, releve, (byte) 17));
    }

    /**
     * Predicts the row's rectangle in window coordinates: measured with AT_MOST the parent's size,
     * centred horizontally, with its bottom edge raised by the bottom margin. Example: parent at
     * (0,100), 1920x1080, row 400x40, margin 60 gives left 760, bottom 1120, top 1080, right 1160.
     * Returns null while the parent is missing or not yet laid out.
     */
    private final RegleBarreEtat.Zone place(LinearLayout linearLayout) {
        Object parent = linearLayout.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup == null) {
            return null;
        }
        if (viewGroup.getWidth() <= 0 || viewGroup.getHeight() <= 0) {
            return null;
        }
        linearLayout.measure(View.MeasureSpec.makeMeasureSpec(viewGroup.getWidth(), Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(viewGroup.getHeight(), Integer.MIN_VALUE));
        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) layoutParams : null;
        int marge = marginLayoutParams != null ? marginLayoutParams.bottomMargin : 0;
        int[] position = new int[2];
        viewGroup.getLocationInWindow(position);
        int gauche = position[0] + ((viewGroup.getWidth() - linearLayout.getMeasuredWidth()) / 2);
        int bas = (position[1] + viewGroup.getHeight()) - marge;
        return new RegleBarreEtat.Zone(gauche, bas - linearLayout.getMeasuredHeight(), gauche + linearLayout.getMeasuredWidth(), bas);
    }

    /**
     * A null affichage hides the row. Otherwise the text, mascot and progress bar are updated and
     * the row is shown only if its predicted zone overlaps nothing selectable; visibility is
     * changed only when it differs, and 0/8 are VISIBLE/GONE.
     */
    final void montrer(RegleBarreEtat.Affichage affichage) {
        LinearLayout linearLayout = this.ligne;
        if (linearLayout == null) {
            return;
        }
        if (affichage != null) {
            TextView textView = this.texte;
            // The text is set only when it changed, which avoids a relayout every second.
            if (textView != null && !EqualsUtil.areEqual(textView.getText().toString(), affichage.getTexte())) {
                textView.setText(affichage.getTexte());
            }
            View view = this.mascotte;
            if (view != null) {
                view.setVisibility(affichage.getTravail() ? 0 : 8);
            }
            ProgressBar progressBar = this.barre;
            if (progressBar != null) {
                Float avancement = affichage.getAvancement();
                progressBar.setVisibility(avancement == null ? View.GONE : View.VISIBLE);
                if (avancement != null) {
                    // avancement is a 0–1 fraction mapped onto max 100, so 0.42 gives 42.
                    progressBar.setProgress((int) (avancement.floatValue() * 100.0f));
                }
            }
            RegleBarreEtat.Zone zone = place(linearLayout);
            if (zone == null || RegleBarreEtat.INSTANCE.recouvre(zone, (List) this.choisissables.invoke(linearLayout))) {
                if (linearLayout.getVisibility() != View.GONE) {
                    linearLayout.setVisibility(View.GONE);
                }
                return;
            } else {
                if (linearLayout.getVisibility() != View.VISIBLE) {
                    linearLayout.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            }
        }
        if (linearLayout.getVisibility() != View.GONE) {
            linearLayout.setVisibility(View.GONE);
        }
    }

    public static long currentRealtime() {
        // Milliseconds since boot, including deep sleep.
        return SystemClock.elapsedRealtime();
    }
}
