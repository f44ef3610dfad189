/*
 * Builds a page header strip: a decorative logo, a title and an optional upper-cased mention
 * grouped on the left, and a free row followed by a clock on the right. The clock is driven by a
 * `Runnable` on the main-thread handler that reposts itself to the next minute boundary. The
 * runnable starts in `onAttachedToWindow` and is removed in `onDetachedFromWindow`. `surVideo`
 * recolours the texts for display over video, and the `Companion` places the header in a parent
 * and computes the point under the logo centre where another view can start drawing from.
 */
package com.quavolix.app.ui.looping.commun;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavolix.app.ui.looping.StyleLooping;
import com.quavolix.app.ui.marvin.MarvinVues;
import com.quavolix.app.ui.scene.MascotteTele;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;
import unnamed.ThemeColors;
import unnamed.ArrayUtils;

/**
 * <b>EnTetePage</b> – l'en-tête commun des pages : logo {@link MascotteTele}, titre et
 * mention facultative à gauche ; à droite, un emplacement libre puis l'heure.
 * <p>
 * L'heure est mise à jour par un {@link Runnable} qui se réarme à la minute suivante,
 * arrêté dans {@link #onDetachedFromWindow}.
 */
public final class EnTetePage extends FrameLayout {

    /** Position de l'en-tête dans l'écran, depuis le coin haut-gauche. */
    public static final int HAUT = 36;
    /**
     * Left offset of the header in layout units; `Companion.poser` converts it with `px`, as it
     * does `HAUT` and `HAUTEUR`.
     */
    public static final int GAUCHE = 75;
    /** Hauteur du bandeau d'en-tête. */
    public static final int HAUTEUR = 76;

    /**
     * Used as the context for every child view created in the constructor and in `texte`.
     */
    @NonNull private final Activity activity;
    @NonNull private final MarvinVues vues;
    @NonNull private final MascotteTele logo;
    @NonNull private final LinearLayout droite;
    /**
     * Starts empty; `tic` fills it as soon as the view is attached.
     */
    @NonNull private final TextView heure;
    /**
     * Bound to the main looper, so `tic` always runs on the UI thread and may touch `heure`
     * directly.
     */
    @NonNull private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A fixed locale and the `HH:mm` pattern always give a 24-hour clock, whatever the device
     * language.
     */
    @NonNull private final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.FRANCE);
    @NonNull private final Runnable tic = new Runnable() {
        @Override public void run() {
            heure.setText(format.format(new Date()));
            // Réarme sur la prochaine minute pile (au moins 1 s plus tard).
            long delai = 60_000L - (System.currentTimeMillis() % 60_000L);
            // If the modulo is 59500 the raw delay is 500, which is raised to 1000, so the tick
            // lands half a second into the following minute.
            if (delai < 1_000L) delai = 1_000L;
            handler.postDelayed(this, delai);
        }
    };

    public EnTetePage(@NonNull Activity activity, @NonNull MarvinVues vues, @Nullable String sousTitre,
                      int masque, DefaultConstructorMarker marqueur) {
        // When bit 4 of `masque` is set, `sousTitre` is replaced by null and only the title is
        // shown.
        this(activity, vues, (masque & 4) != 0 ? null : sousTitre);
    }

    /**
     * @param sousTitre mention affichée en capitales après le titre ;
     *                  {@code null} ou vide pour n'afficher que le titre.
     */
    public EnTetePage(@NonNull Activity activity, @NonNull MarvinVues vues,
                      @Nullable String sousTitre) {
        super(activity);
        this.activity = activity;
        this.vues = vues;
        this.logo = new MascotteTele(activity);
        logo.setCouleursLooping(true);
        logo.setDecor(true);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        logo.setFocusable(false);
        // Kept in a field and exposed through `getDroite()` so callers can fill the right-hand
        // slot.
        this.droite = ThemeColors.linearLayout(activity, 0, 16);
        // Lets children draw beyond their bounds inside the header.
        setClipChildren(false);
        setFocusable(false);

        // Logo, titre et mention sur une même ligne, à gauche.
        LinearLayout blocGauche = new LinearLayout(activity);
        blocGauche.setOrientation(LinearLayout.HORIZONTAL);
        blocGauche.setGravity(android.view.Gravity.CENTER_VERTICAL);
        blocGauche.setClipChildren(false);
        // The logo gets a fixed width of 62 units; its height follows its content.
        blocGauche.addView(logo, new LinearLayout.LayoutParams(vues.px(62), ViewGroup.LayoutParams.WRAP_CONTENT));

        StyleLooping lettres = StyleLooping.INSTANCE;
        TextView titre = texte("TvZapeo", 36, lettres.getTexte());
        LinearLayout.LayoutParams lpTitre = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTitre.setMarginStart(vues.px(14));
        blocGauche.addView(titre, lpTitre);
        // The mention is added only when the string is non-null and not empty according to
        // `StringUtils.isEmpty`.
        if (sousTitre != null && !StringUtils.isEmpty(sousTitre)) {
            // Mention en capitales espacées, teinte discrète.
            String mention = sousTitre.toUpperCase(java.util.Locale.getDefault());
            TextView mini = texte(mention, 22, lettres.getTexteDiscret());
            mini.setLetterSpacing(0.12f);
            LinearLayout.LayoutParams lpMini = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpMini.setMarginStart(vues.px(20));
            blocGauche.addView(mini, lpMini);
        }
        // The left block must be the first child: `surVideo` finds it with `getChildAt(0)`.
        addView(blocGauche, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));

        // Bloc de droite : l'emplacement libre, juste devant l'heure.
        LinearLayout blocDroite = ThemeColors.linearLayout(activity, 0, 16);
        LinearLayout.LayoutParams lpDroite = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leaves 28 units between the free slot and the clock.
        lpDroite.setMarginEnd(vues.px(28));
        blocDroite.addView(droite, lpDroite);
        this.heure = texte("", 36, lettres.getTexte());
        blocDroite.addView(heure, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(blocDroite, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * Sizes are given in layout units and converted by `vues.px`, hence `COMPLEX_UNIT_PX`. Every
     * text is a single line, ellipsized at the end, and not focusable.
     */
    @NonNull private TextView texte(@NonNull String texte, int taille, int couleur) {
        TextView t = new TextView(activity);
        t.setText(texte);
        t.setTextColor(couleur);
        t.setTypeface(StyleLooping.INSTANCE.policeTitre(activity));
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(taille));
        t.setIncludeFontPadding(false);
        t.setMaxLines(1);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setFocusable(false);
        return t;
    }

    /** Le bloc libre de droite, placé juste devant l'heure. */
    @NonNull public LinearLayout getDroite() { return droite; }

    /** Le logo de l'en-tête ; le fil part de sous son centre (voir {@link Companion#departDuFil}). */
    @NonNull public MascotteTele getLogo() { return logo; }

    /**
     * Removing first keeps a second attach from starting two chains. Calling `run` directly shows
     * the time immediately and arms the first delay.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(tic);
        tic.run();
    }

    /**
     * Stops the self-reposting chain, so the handler does not keep updating or holding a detached
     * header.
     */
    @Override public void onDetachedFromWindow() {
        handler.removeCallbacks(tic);
        super.onDetachedFromWindow();
    }

    /**
     * Bascule l'en-tête « sur vidéo » : textes en blanc avec une ombre portée, pour rester
     * lisibles sur l'image.
     */
    public void surVideo() {
        int blanc = Color.WHITE;
        // The clock is in the right block, so it is recoloured here apart from the left-block
        // loop.
        for (TextView heure : ArrayUtils.listOf(new TextView[]{heure})) heure.setTextColor(blanc);
        // Textes du bloc de gauche (titre et mention) : blanc et ombre portée.
        View identite = getChildAt(0);
        LinearLayout bloc = null;
        if (identite instanceof LinearLayout) {
            bloc = (LinearLayout) identite;
        }
        ViewGroup racine = bloc;
        if (racine != null) {
            int n = racine.getChildCount();
            // Only direct `TextView` children get the colour and shadow; any other view in the
            // block is skipped.
            for (int i = 0; i < n; i++) {
                View v = racine.getChildAt(i);
                TextView t = null;
                if (v instanceof TextView) {
                    t = (TextView) v;
                }
                if (t != null) {
                    t.setTextColor(blanc);
                    t.setShadowLayer(vues.px(6), 0f, vues.px(2), Color.argb(180, 0, 0, 0));
                }
            }
        }
        // Same shadow as the left texts: 6-unit blur, offset 2 units downward, black at alpha 180.
        heure.setShadowLayer(vues.px(6), 0f, vues.px(2), Color.argb(180, 0, 0, 0));
    }

    @NonNull
    public static final Companion Companion = new Companion(null);

    /** Voir {@link Companion#poser}. */
    public static void poser(@NonNull FrameLayout frameLayout, @NonNull EnTetePage enTetePage, @NonNull MarvinVues marvinVues) {
        Companion.poser(frameLayout, enTetePage, marvinVues);
    }

    /** Voir {@link Companion#departDuFil}. */
    public static float[] departDuFil(@NonNull EnTetePage enTete, @NonNull View racine) {
        return Companion.departDuFil(enTete, racine);
    }

    public static final class Companion {
        private Companion() {
        }

        /** Point de départ du fil, sous le centre du logo, dans le repère de {@code racine}. */
        @NonNull
        public final float[] departDuFil(@NonNull EnTetePage enTete, @NonNull View racine) {
            // Both views are located in window coordinates, and their difference gives the logo's
            // offset inside `racine`. Example: logo at (100, 50), racine at (0, 20), logo 62×40 →
            // (131, 70), the bottom centre of the logo. This needs both views laid out, otherwise
            // sizes and positions are zero.
            int[] posLogo = new int[2];
            int[] posRacine = new int[2];
            enTete.getLogo().getLocationInWindow(posLogo);
            racine.getLocationInWindow(posRacine);
            float x = posLogo[0] - posRacine[0];
            return new float[]{enTete.getLogo().getWidth() / 2.0f + x,
                    (float) (posLogo[1] - posRacine[1]) + enTete.getLogo().getHeight()};
        }

        /**
         * -1 is `MATCH_PARENT` and 48 is `Gravity.TOP`. The header spans the parent's width, minus
         * 75 units on the left and 60 on the right, sits 36 units from the top and is 76 units
         * high.
         */
        public final void poser(@NonNull FrameLayout frameLayout, @NonNull EnTetePage enTetePage, @NonNull MarvinVues marvinVues) {
            FrameLayout.LayoutParams parametres = new FrameLayout.LayoutParams(-1, marvinVues.px(EnTetePage.HAUTEUR), 48);
            parametres.setMargins(marvinVues.px(EnTetePage.GAUCHE), marvinVues.px(EnTetePage.HAUT), marvinVues.px(60), 0);
            frameLayout.addView(enTetePage, parametres);
        }

        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }
    }
}
