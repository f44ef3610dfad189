/*
 * Tracks focus inside a page and moves a decorative mascot vertically to the centre of the focused
 * level, dimming the other levels. monter adds the mascot to the page and hooks focus listening,
 * at once if the page is already attached and on later attachments through RepereZapeoAttache.
 * Focus changes reach surFocus, which turns window coordinates into page-relative ones, positions
 * the mascot through deplacer and animates the level alphas. monter adds the mascot as a child, so
 * it can run only once per instance.
 */
package com.quavolix.app.ui.looping;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.quavolix.app.ui.looping.menu.MenuEnArc;
import com.quavolix.app.ui.marvin.MarvinVues;
import com.quavolix.app.ui.scene.MascotteTele;

import java.util.Iterator;
import java.util.List;

import unnamed.EmptyList;
import unnamed.MasquerEndAction;
import unnamed.RelaisFocus;

/**
 * Place la mascotte à gauche de l'étage qui a le focus et atténue les autres étages.
 */
public final class RepereZapeo {
    public static final int MARGE = 10;

    public static final float ATTENUATION = 0.72f;
    final Activity activity;
    private final MarvinVues vues;
    private final FrameLayout page;
    private final MascotteTele zapeo;
    private List<? extends View> etages = EmptyList.INSTANCE;
    /**
     * Set after the first placement; decides between jumping and animating.
     */
    private boolean pose;

    final ViewTreeObserver.OnGlobalFocusChangeListener ecouteur;
    private final int[] place;
    private final int[] pagePlace;

    public RepereZapeo(Activity activity, MarvinVues vues, FrameLayout page) {
        this.activity = activity;
        this.vues = vues;
        this.page = page;
        MascotteTele tele = new MascotteTele(activity);
        tele.setDecor(true);
        tele.setFocusable(false);
        tele.setClickable(false);
        tele.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Hidden until the first placement gives it a position.
        tele.setVisibility(View.INVISIBLE);
        this.zapeo = tele;

        this.ecouteur = new RelaisFocus(this, (byte)8);

        this.place = new int[2];
        this.pagePlace = new int[2];
    }

    /**
     * Static entry points into surFocus: a global focus change passes the newly focused view, a
     * posted action passes the activity's current focus.
     */
    public static void onGlobalFocus(RepereZapeo this_, View view, View view2) {
        ecouteurSurFocus(this_, view, view2);
    }

    public static void onPostedFocus(RepereZapeo this_) {
        monterSurFocus(this_);
    }

    // Première position posée directement, les suivantes animées.
    private final void deplacer(float y) {
        zapeo.setVisibility(View.VISIBLE);
        if (pose) {
            // Later moves slide over 180 ms; the first is set directly so the mascot does not
            // slide in from the top of the page.
            zapeo.animate().translationY(y).setDuration(180L).start();
        } else {
            zapeo.setTranslationY(y);
            pose = true;
        }
    }

    private static final void ecouteurSurFocus(RepereZapeo this_, View view, View view2) {
        this_.surFocus(view2);
    }

    private final boolean est(View vue, View ancetre) {
        while (vue != null) {
            if (vue == ancetre) {
                return true;
            }
            ViewParent parent = vue.getParent();
            vue = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private final boolean estDansPage(View view) {
        return est(view, page);
    }

    private final int getLARGEUR() {
        return vues.px(58);
    }

    private final float measuredHeightOuEstime(View view) {
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        // Before layout the height is 0, so it is estimated as 1.08 times the mascot width.
        return getLARGEUR() * 1.08f;
    }

    private static final void monterSurFocus(RepereZapeo this_) {
        this_.surFocus(this_.activity.getCurrentFocus());
    }

    final void surFocus(View view) {
        if (view == null) {
            return;
        }
        if (!page.isAttachedToWindow()) {
            return;
        }
        // Positions are taken in window coordinates and made relative to the page by subtracting
        // its window location.
        page.getLocationInWindow(pagePlace);

        View etage = null;

        float centre;
        MenuEnArc menu;
        if (view instanceof MenuEnArc) {
            menu = (MenuEnArc) view;
            menu.centrePilule(place);
            // For the arc menu, the vertical centre comes from centrePilule filling place, not
            // from the menu's own bounds.
            centre = place[1] - pagePlace[1];
        } else {
            Iterator<? extends View> iterator = etages.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (est(view, (View) next)) {
                    etage = (View) next;
                    break;
                }
            }
            if (etage == null) {
                // Focus hors de tout étage : la mascotte disparaît seulement s'il a quitté la page.
                if (!estDansPage(view)) {
                    zapeo.setVisibility(View.INVISIBLE);
                    return;
                }
                return;
            }
            etage.getLocationInWindow(place);
            // Example: a level at window y 400 with height 200, in a page at window y 100, gives a
            // centre of 400; a mascot 62 px tall is then translated to 369.
            centre = (place[1] - pagePlace[1]) + (etage.getHeight() / 2.0f);
        }

        deplacer(centre - (measuredHeightOuEstime(zapeo) / 2.0f));

        for (View longueur : etages) {
            // Levels other than the focused one fade to 0.72; when the arc menu has focus, etage
            // stays null, so every level is dimmed.
            longueur.animate().alpha(longueur == etage ? 1.0f : 0.72f).setDuration(150L).start();
        }
    }

    public final void monter(List<? extends View> etages) {
        this.etages = etages;
        ViewGroup group = page;
        MascotteTele tele = zapeo;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                getLARGEUR(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP
        );
        layoutParams.leftMargin = vues.px(10);
        group.addView(tele, layoutParams);
        // Elevation draws the mascot above siblings with lower elevation.
        zapeo.setElevation(vues.px(30));
        // Handles later attachments; the direct registration below covers a page that is already
        // attached.
        page.addOnAttachStateChangeListener(new RepereZapeoAttache(this));
        if (page.isAttachedToWindow()) {
            ViewTreeObserver observer = page.getViewTreeObserver();
            observer.addOnGlobalFocusChangeListener(ecouteur);
            // Posts MasquerEndAction to the page's message queue, so it runs after the current
            // call returns.
            page.post(new MasquerEndAction(this, (byte)24));
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
