/*
 * Builds the shared top bar for Looping pages: a left row with a decorative mascot, the title and
 * an optional uppercased subtitle, and a clock on the right. Text views come from texte, which
 * converts dp sizes through MarvinVues and limits them to one ellipsized line. The clock is driven
 * by the tic runnable on a main-thread handler, started in onAttachedToWindow and cancelled in
 * onDetachedFromWindow, so it only ticks while the header is in a window. Companion.poser pins the
 * header to the top of a frame.
 */
package com.quavolix.app.ui.looping;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.ui.marvin.MarvinVues;
import com.quavolix.app.ui.scene.MascotteTele;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * En-tête commun aux pages Looping : mascotte, titre, sous-titre facultatif et heure.
 */
public final class EnTeteLooping extends FrameLayout {
    private final Activity activite;
    private final MarvinVues vues;
    private final TextView heure;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.FRANCE);
    // Met l'heure à jour puis se replanifie au début de la minute suivante.
    private final Runnable tic = new Runnable() {
        @Override public void run() {
            heure.setText(format.format(new Date()));
            // Waits until the next minute boundary; at 45.3 s past the minute the remainder is
            // 45,300 ms, so the next tick comes 14,700 ms later.
            long delai = 60_000L - (System.currentTimeMillis() % 60_000L);
            // A delay under one second is raised to one second, e.g. 500 ms becomes 1000 ms, so
            // the tick is never reposted almost at once; that tick then lands just after the
            // minute changes.
            if (delai < 1000L) delai = 1000L;
            handler.postDelayed(this, delai);
        }
    };

    public EnTeteLooping(Activity activite, MarvinVues vues, String sousTitre) {
        super(activite);
        this.activite = activite;
        this.vues = vues;
        setClipChildren(false);
        setFocusable(false);
        // The header never takes D-pad focus, neither itself nor any child.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        LinearLayout gauche = new LinearLayout(activite);
        gauche.setOrientation(LinearLayout.HORIZONTAL);
        gauche.setGravity(Gravity.CENTER_VERTICAL);
        MascotteTele mascotte = new MascotteTele(activite);
        mascotte.setDecor(true);
        mascotte.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        gauche.addView(mascotte, new LinearLayout.LayoutParams(vues.px(62), ViewGroup.LayoutParams.WRAP_CONTENT));

        StyleLooping s = StyleLooping.INSTANCE;
        TextView titre = texte("TvZapeo", 34, s.getTexte(), true);
        LinearLayout.LayoutParams plTitre = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plTitre.setMarginStart(vues.px(14));
        gauche.addView(titre, plTitre);

        // Null, empty or blank subtitles add nothing, leaving the title alone beside the mascot.
        if (sousTitre != null && !StringUtils.isBlank(sousTitre)) {
            TextView sous = texte(sousTitre.toUpperCase(Locale.getDefault()), 22,
                    s.getTexteDiscret(), true);
            sous.setLetterSpacing(0.12f);
            LinearLayout.LayoutParams plSous = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plSous.setMarginStart(vues.px(20));
            gauche.addView(sous, plSous);
        }
        addView(gauche, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));

        ViewGroup droite = ThemeColors.linearLayout(activite, 0, 16);
        // Starts empty; the first tic run at attachment fills it.
        heure = texte("", 34, s.getTexte(), true);
        droite.addView(heure, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(droite, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    private TextView texte(String texte, int tailleDp, int couleur, boolean titre) {
        TextView t = new TextView(activite);
        t.setText(texte);
        t.setTextColor(couleur);
        StyleLooping s = StyleLooping.INSTANCE;
        t.setTypeface(titre ? s.policeTitre(activite) : s.policeTexte(activite));
        // The dp size is converted with vues.px and applied as raw pixels, so the system does not
        // scale it again.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(tailleDp));
        t.setIncludeFontPadding(false);
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing a pending tick before running one keeps a single repost chain if the view is
        // attached again.
        handler.removeCallbacks(tic);
        tic.run();
    }

    @Override public void onDetachedFromWindow() {
        // Removing the callback stops the handler from reposting and holding this view after it
        // leaves the window.
        handler.removeCallbacks(tic);
        super.onDetachedFromWindow();
    }

    /** Voir {@link Companion#poser}. */
    public static void poser(FrameLayout cadre, EnTeteLooping entete, MarvinVues vues) {
        Companion.poser(cadre, entete, vues);
    }

    public static final class Companion {
        private Companion() {
        }

        public void poser(FrameLayout cadre, EnTeteLooping entete, MarvinVues vues) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    vues.px(76),
                    Gravity.TOP
            );
            // Margins are start 75, top 38 and end 60 in vues.px units, with a fixed height of
            // px(76).
            lp.setMargins(vues.px(75), vues.px(38), vues.px(60), 0);
            cadre.addView(entete, lp);
        }
    }

    public static final Companion Companion = new Companion();
}
