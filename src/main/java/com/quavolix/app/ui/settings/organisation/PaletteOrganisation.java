/*
 * Builds a fixed set of colours and stroke sizes for the organisation settings screens from one
 * accent colour and the theme flags read from AppTheme at construction. The constructor takes one
 * of three branches. The toon branch runs when getFripon is true; otherwise a dark branch runs if
 * getDark is true; otherwise a light branch runs. The calyne flag only tunes the dark and light
 * branches. Every field is final and the getters only return it, so a palette never follows theme
 * changes made after it is built; callers need a new instance instead. Companion supplies the
 * avecAlpha and melange helpers used for derived colours.
 */
package com.quavolix.app.ui.settings.organisation;

import android.graphics.Color;

import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.Toon;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.MathUtils;

public final class PaletteOrganisation {
    /**
     * Shared helper instance, built with a null marker that the public Companion constructor
     * ignores.
     */
    public static final Companion Companion = new Companion(null);
    private final int accent;
    /**
     * Taken from getFripon; when true it overrides both the dark and the calyne choices in the
     * constructor.
     */
    private final boolean toon;
    private final boolean calyne;
    private final boolean sombre;
    /**
     * Computed by Toon.surAccent from the accent in every branch, including the light and dark
     * ones.
     */
    private final int surAccent;
    private final int anneau;
    private final int fond;
    private final int panneau;
    private final int panneauBord;
    private final int panneauTexte;
    private final int panneauSous;
    private final int texte;
    private final int attenue;
    private final int discret;
    private final int titre;
    private final int gardeFond;
    private final int gardeTexte;
    private final int gardeSous;
    private final int enleveFond;
    private final int enleveTexte;
    private final int enleveSous;
    private final int enleveBord;
    private final int iconeEteinte;
    private final int iconeEteinteTexte;
    private final int accentTexte;
    private final int sectionEteinte;
    private final int bulle;
    private final int bulleBord;
    private final int bulleTexte;
    private final int bulleSous;
    private final int pied;
    private final int piedBord;
    private final int touche;
    private final int toucheBord;
    private final int toucheTexte;
    private final int boutonTexte;
    private final int etiquetteFond;
    private final int etiquetteTexte;
    /**
     * In the toon branch bordFin and bordCarte are 3.0. Otherwise both are 1.5 with calyne, or 2.0
     * without it.
     */
    private final float bordFin;
    private final float bordCarte;
    /**
     * Toon uses 14.0; the other branches use 22.0 with calyne and 16.0 without it.
     */
    private final float rayonTuile;
    /**
     * In the dark and light branches this is the accent with a lowered alpha; in the toon branch
     * it is getJAUNE unchanged.
     */
    private final int halo;

    public PaletteOrganisation(int accent) {
        boolean estToon;
        boolean calyne;
        boolean estSombre;
        long valeur;
        int couleurPanneau;
        int alpha;
        this.accent = accent;
        // The flags are read once here, so the palette is a snapshot of the theme at creation
        // time.
        AppTheme theme = AppTheme.INSTANCE;
        this.toon = theme.getFripon();
        estToon = this.toon;
        calyne = theme.getCalyne();
        this.calyne = calyne;
        estSombre = theme.getDark();
        this.sombre = estSombre;
        Toon toon = Toon.INSTANCE;
        this.surAccent = toon.surAccent(accent);
        // The focus ring is the same for all branches, so it is set before the branch choice.
        this.anneau = theme.focusRing();
        // Each branch ends in return or at the end of the constructor, and each one must assign
        // every final field; leaving one out breaks Java's definite-assignment rule and the class
        // will not compile.
        if (estToon) {
            this.fond = toArgb(4279568934L);
            this.panneau = toon.getCREME();
            this.panneauBord = toon.getENCRE();
            this.panneauTexte = toon.getENCRE();
            this.panneauSous = toon.getENCRE_DOUCE();
            this.texte = toon.getCREME();
            this.attenue = toArgb(4293516538L);
            this.discret = toArgb(4292002542L);
            this.titre = toon.getJAUNE();
            this.gardeFond = toon.getCREME();
            this.gardeTexte = toon.getENCRE();
            this.gardeSous = toon.getENCRE_DOUCE();
            this.enleveFond = toArgb(4281014855L);
            this.enleveTexte = toArgb(4293516538L);
            this.enleveSous = toArgb(4291410154L);
            this.enleveBord = toon.getENCRE();
            this.iconeEteinte = toArgb(4282001504L);
            this.iconeEteinteTexte = toArgb(4293516538L);
            // Only here is the accent used unchanged for text; the dark and light branches blend
            // it first.
            this.accentTexte = accent;
            this.sectionEteinte = toArgb(4292002542L);
            this.bulle = toon.getCREME();
            this.bulleBord = toon.getENCRE();
            this.bulleTexte = toon.getENCRE();
            this.bulleSous = toon.getENCRE_DOUCE();
            this.pied = toArgb(4279109145L);
            this.piedBord = toon.getENCRE();
            this.touche = toon.getCREME();
            this.toucheBord = toon.getENCRE();
            this.toucheTexte = toon.getENCRE();
            this.boutonTexte = toon.getENCRE();
            this.etiquetteFond = toon.getJAUNE();
            this.etiquetteTexte = toon.getENCRE();
            this.bordFin = 3.0f;
            this.bordCarte = 3.0f;
            this.rayonTuile = 14.0f;
            this.halo = toon.getJAUNE();
            return;
        }
        // Each calyne case uses a fixed value through toArgb, and each plain case uses an
        // AppTheme.Dark getter. Unlike the light branch, nothing here passes through fill or ink.
        if (estSombre) {
            AppTheme.Dark dark = AppTheme.Dark.INSTANCE;
            this.fond = dark.getBG();
            if (calyne) {
                couleurPanneau = toArgb(4279572509L);
            } else {
                couleurPanneau = dark.getPANEL();
            }
            this.panneau = couleurPanneau;
            this.panneauBord = calyne ? toArgb(4280691508L) : dark.getLINE();
            this.panneauTexte = calyne ? toArgb(4293454832L) : dark.getSOFT();
            this.panneauSous = calyne ? toArgb(4289048514L) : dark.getMUTED();
            this.texte = dark.getTEXT();
            this.attenue = dark.getMUTED();
            this.discret = calyne ? toArgb(4288324790L) : toArgb(4289311942L);
            this.titre = dark.getTEXT();
            this.gardeFond = calyne ? toArgb(4280165163L) : dark.getSURFACE_HIGH();
            this.gardeTexte = calyne ? toArgb(4294112503L) : dark.getTEXT();
            this.gardeSous = calyne ? toArgb(4290100683L) : dark.getMUTED();
            this.enleveFond = calyne ? toArgb(4279374872L) : dark.getPANEL();
            this.enleveTexte = calyne ? toArgb(4289048514L) : dark.getMUTED();
            // The local valeur is reused: first for enleveSous, then again for piedBord.
            if (calyne) {
                valeur = 4287403430L;
            } else {
                valeur = 4287798705L;
            }
            this.enleveSous = toArgb(valeur);
            this.enleveBord = calyne ? toArgb(4280493871L) : dark.getLINE();
            this.iconeEteinte = calyne ? toArgb(4280033319L) : dark.getSURFACE();
            this.iconeEteinteTexte = calyne ? toArgb(4289048514L) : dark.getMUTED();
            // Moves each RGB channel 45% of the way toward the matching channel of -1. For
            // example, a channel of 100 heading to 200 becomes 100 + 100 × 0.45 = 145.
            this.accentTexte = Companion.melange(accent, -1, 0.45f);
            this.sectionEteinte = calyne ? toArgb(4288324790L) : toArgb(4289311942L);
            this.bulle = calyne ? toArgb(4279901732L) : dark.getSURFACE();
            this.bulleBord = calyne ? toArgb(4281020732L) : toArgb(4281548890L);
            this.bulleTexte = dark.getTEXT();
            this.bulleSous = calyne ? toArgb(4289048514L) : dark.getMUTED();
            this.pied = toArgb(calyne ? 4279111700L : 4278914838L);
            if (calyne) {
                valeur = 4280033319L;
            } else {
                valeur = 4280231735L;
            }
            this.piedBord = toArgb(valeur);
            this.touche = calyne ? toArgb(4279901732L) : dark.getSURFACE();
            this.toucheBord = calyne ? toArgb(4281020732L) : toArgb(4281285200L);
            this.toucheTexte = dark.getTEXT();
            this.boutonTexte = dark.getSOFT();
            this.etiquetteFond = toArgb(4280951366L);
            this.etiquetteTexte = toArgb(4292266239L);
            this.bordFin = calyne ? 1.5f : 2.0f;
            this.bordCarte = calyne ? 1.5f : 2.0f;
            this.rayonTuile = calyne ? 22.0f : 16.0f;
            // The local alpha first holds the opacity, 89 with calyne or 102 without it, and is
            // then overwritten by the resulting colour. 102 of 255 is 40% opacity, and 89 is about
            // 35%.
            int i = accent;
            if (calyne) {
                alpha = 89;
            } else {
                alpha = 102;
            }
            alpha = Companion.avecAlpha(i, alpha);
            this.halo = alpha;
            return;
        }
        // In the light branch, surfaces go through clair (AppTheme.fill) and text goes through
        // encre (AppTheme.ink). Only the etiquette pair uses raw toArgb values.
        this.fond = clair(4294178554L);
        this.panneau = clair(4294967295L);
        this.panneauBord = clair(4292271848L);
        this.panneauTexte = encre(4281023061L);
        this.panneauSous = encre(4283391608L);
        this.texte = encre(4279311415L);
        this.attenue = encre(4282338662L);
        this.discret = encre(4283851900L);
        this.titre = encre(4279311415L);
        // The accent is blended 88% toward -1, and the result is then passed to AppTheme.fill,
        // like the other light surfaces.
        this.gardeFond = theme.fill(Companion.melange(accent, -1, 0.88f));
        this.gardeTexte = encre(4279311415L);
        this.gardeSous = encre(4282338662L);
        this.enleveFond = clair(4294967295L);
        this.enleveTexte = encre(4282338662L);
        this.enleveSous = encre(4284377986L);
        this.enleveBord = clair(4292271848L);
        this.iconeEteinte = clair(4293849847L);
        this.iconeEteinteTexte = encre(4282338662L);
        // A light blend, only 15% toward -16777216, so the text keeps most of the accent's hue.
        this.accentTexte = Companion.melange(accent, -16777216, 0.15f);
        this.sectionEteinte = encre(4283851900L);
        this.bulle = clair(4294967295L);
        this.bulleBord = clair(4292271848L);
        this.bulleTexte = encre(4279311415L);
        this.bulleSous = encre(4282338662L);
        this.pied = clair(4293323762L);
        this.piedBord = clair(4292271848L);
        this.touche = clair(4294967295L);
        this.toucheBord = clair(4291417056L);
        this.toucheTexte = encre(4279311415L);
        this.boutonTexte = encre(4281023061L);
        this.etiquetteFond = toArgb(4293715711L);
        this.etiquetteTexte = toArgb(4283117480L);
        this.bordFin = calyne ? 1.5f : 2.0f;
        this.bordCarte = calyne ? 1.5f : 2.0f;
        this.rayonTuile = calyne ? 22.0f : 16.0f;
        int couleur = accent;
        // An alpha of 85 is one third of 255, slightly fainter than either dark halo.
        int haloClair = Companion.avecAlpha(couleur, 85);
        this.halo = haloClair;
    }

    // Unsigned ARGB value written as a long, truncated to the int color.
    private final int toArgb(long value) {
        // Values at or above 2^31 land with the sign bit set, so such colours come out as negative
        // ints.
        return (int) value;
    }

    /**
     * Turns a raw value into a light-branch surface colour by passing it through AppTheme.fill.
     */
    private final int clair(long value) {
        return AppTheme.INSTANCE.fill(toArgb(value));
    }

    /**
     * Turns a raw value into a light-branch text colour by passing it through AppTheme.ink.
     */
    private final int encre(long value) {
        return AppTheme.INSTANCE.ink(toArgb(value));
    }

    public final int getAccent() {
        return this.accent;
    }

    public final int getAccentTexte() {
        return this.accentTexte;
    }

    public final int getAnneau() {
        return this.anneau;
    }

    public final int getAttenue() {
        return this.attenue;
    }

    public final float getBordCarte() {
        return this.bordCarte;
    }

    public final float getBordFin() {
        return this.bordFin;
    }

    public final int getBoutonTexte() {
        return this.boutonTexte;
    }

    public final int getBulle() {
        return this.bulle;
    }

    public final int getBulleBord() {
        return this.bulleBord;
    }

    public final int getBulleSous() {
        return this.bulleSous;
    }

    public final int getBulleTexte() {
        return this.bulleTexte;
    }

    public final int getDiscret() {
        return this.discret;
    }

    public final int getEnleveBord() {
        return this.enleveBord;
    }

    public final int getEnleveFond() {
        return this.enleveFond;
    }

    public final int getEnleveSous() {
        return this.enleveSous;
    }

    public final int getEnleveTexte() {
        return this.enleveTexte;
    }

    public final int getEtiquetteFond() {
        return this.etiquetteFond;
    }

    public final int getEtiquetteTexte() {
        return this.etiquetteTexte;
    }

    public final int getFond() {
        return this.fond;
    }

    public final int getGardeFond() {
        return this.gardeFond;
    }

    public final int getGardeSous() {
        return this.gardeSous;
    }

    public final int getGardeTexte() {
        return this.gardeTexte;
    }

    public final int getHalo() {
        return this.halo;
    }

    public final int getIconeEteinte() {
        return this.iconeEteinte;
    }

    public final int getIconeEteinteTexte() {
        return this.iconeEteinteTexte;
    }

    public final int getPanneau() {
        return this.panneau;
    }

    public final int getPanneauBord() {
        return this.panneauBord;
    }

    public final int getPanneauSous() {
        return this.panneauSous;
    }

    public final int getPanneauTexte() {
        return this.panneauTexte;
    }

    public final int getPied() {
        return this.pied;
    }

    public final int getPiedBord() {
        return this.piedBord;
    }

    public final float getRayonTuile() {
        return this.rayonTuile;
    }

    public final int getSectionEteinte() {
        return this.sectionEteinte;
    }

    public final int getSurAccent() {
        return this.surAccent;
    }

    public final int getTexte() {
        return this.texte;
    }

    public final int getTitre() {
        return this.titre;
    }

    public final boolean getToon() {
        return this.toon;
    }

    public final int getTouche() {
        return this.touche;
    }

    public final int getToucheBord() {
        return this.toucheBord;
    }

    public final int getToucheTexte() {
        return this.toucheTexte;
    }

    public static final class Companion {
        /**
         * The public constructor only exists to receive the marker, and it delegates to the
         * private one.
         */
        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Keeps the red, green and blue of couleur and replaces its alpha. The alpha is on the 0
         * to 255 scale.
         */
        public final int avecAlpha(int couleur, int alpha) {
            return Color.argb(alpha, Color.red(couleur), Color.green(couleur), Color.blue(couleur));
        }

        // Blends each RGB channel from couleur toward autre by fraction; the alpha is dropped.
        public final int melange(int couleur, int autre, float fraction) {
            return Color.rgb(melangeCanal(fraction, Color.red(couleur), Color.red(autre)), melangeCanal(fraction, Color.green(couleur), Color.green(autre)), melangeCanal(fraction, Color.blue(couleur), Color.blue(autre)));
        }

        /**
         * Linear interpolation per channel: a fraction of 0 gives from and 1 gives to. The product
         * is truncated toward zero and then clamped to 0..255. For example, from 200 to 40 at 0.15
         * gives 200 − 160 × 0.15 = 176.
         */
        private static final int melangeCanal(float fraction, int from, int to) {
            return MathUtils.clamp((int) (from + ((to - from) * fraction)), 0, 255);
        }
    }
}
