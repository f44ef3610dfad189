/*
 * Holds the full set of colors the magazine guide paints with, plus two style flags, and builds
 * that set from the app's active theme. The companion's duLayout picks one of four palettes from
 * AppTheme flags. Each palette puts the caller's accent into the accent fields and derives the
 * text-on-accent color and the focus ring from that accent or from the theme. Every value is fixed
 * in the constructor and read through getters, so a theme change needs a new instance from
 * duLayout.
 */
package com.quavolix.app.guidemagazine;

import android.graphics.Color;

import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.Toon;
import com.quavolix.app.ui.marvin.MarvinCouleurs;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CouleursMagazine {
    public static final Companion Companion = new Companion(null);
    /**
     * This is the accent passed to duLayout; BarreAvancement paints the filled part of its bar
     * with it.
     */
    private final int accent;
    /**
     * Focus ring color, taken from AppTheme.focusRing() in every palette.
     */
    private final int anneau;
    private final int boutonPageContour;
    private final int encre;
    private final int encreCorps;
    private final int encreDouce;
    private final int encrePale;
    private final int etatFond;
    private final int etatTexte;
    private final int ligneChoisie;
    /**
     * Both dark palettes set this to gris(10), a barely visible white overlay, while clair and
     * fripon use opaque colors.
     */
    private final int ligneMaintenant;
    private final int livreContour;
    private final int papier;
    private final int pastilleContour;
    /**
     * The light palette uses -1 here, which as an int color is opaque white.
     */
    private final int pastilleFond;
    private final int pastilleTexte;
    private final int pastilleTexteFort;
    /**
     * True only in the light palette.
     */
    private final boolean pliureClaire;
    /**
     * Track color; BarreAvancement draws the unfilled bar with it.
     */
    private final int piste;
    private final int surAccent;
    private final int surtitre;
    private final int texteFond;
    private final int texteFondDoux;
    private final int toucheContour;
    /**
     * The light palette uses -1 here, which is opaque white.
     */
    private final int toucheFond;
    private final int toucheTexte;
    /**
     * True only in the fripon palette.
     */
    private final boolean toon;
    private final int trait;
    /**
     * Set to the accent in the light palette and both dark palettes; fripon uses Toon's ink
     * instead.
     */
    private final int vodContour;
    /**
     * This is 0, which is fully transparent, in every palette except fripon, which uses Toon's
     * cyan.
     */
    private final int vodFond;
    private final int vodTexte;

    /**
     * All colors are positional ints, so swapping two arguments still compiles and silently swaps
     * the colors. The four palette builders must keep this exact order: 29 ints, then
     * pliureClaire, then toon.
     */
    public CouleursMagazine(int texteFond, int texteFondDoux, int pastilleFond, int pastilleContour, int pastilleTexte, int pastilleTexteFort, int papier, int encre, int encreCorps, int encreDouce, int encrePale, int surtitre, int piste, int trait, int ligneChoisie, int ligneMaintenant, int livreContour, int boutonPageContour, int vodFond, int vodTexte, int vodContour, int etatFond, int etatTexte, int toucheFond, int toucheContour, int toucheTexte, int accent, int surAccent, int anneau, boolean pliureClaire, boolean toon) {
        this.texteFond = texteFond;
        this.texteFondDoux = texteFondDoux;
        this.pastilleFond = pastilleFond;
        this.pastilleContour = pastilleContour;
        this.pastilleTexte = pastilleTexte;
        this.pastilleTexteFort = pastilleTexteFort;
        this.papier = papier;
        this.encre = encre;
        this.encreCorps = encreCorps;
        this.encreDouce = encreDouce;
        this.encrePale = encrePale;
        this.surtitre = surtitre;
        this.piste = piste;
        this.trait = trait;
        this.ligneChoisie = ligneChoisie;
        this.ligneMaintenant = ligneMaintenant;
        this.livreContour = livreContour;
        this.boutonPageContour = boutonPageContour;
        this.vodFond = vodFond;
        this.vodTexte = vodTexte;
        this.vodContour = vodContour;
        this.etatFond = etatFond;
        this.etatTexte = etatTexte;
        this.toucheFond = toucheFond;
        this.toucheContour = toucheContour;
        this.toucheTexte = toucheTexte;
        this.accent = accent;
        this.surAccent = surAccent;
        this.anneau = anneau;
        this.pliureClaire = pliureClaire;
        this.toon = toon;
    }

    public final int getAccent() {
        return this.accent;
    }

    public final int getAnneau() {
        return this.anneau;
    }

    public final int getBoutonPageContour() {
        return this.boutonPageContour;
    }

    public final int getEncre() {
        return this.encre;
    }

    public final int getEncreCorps() {
        return this.encreCorps;
    }

    public final int getEncreDouce() {
        return this.encreDouce;
    }

    public final int getEncrePale() {
        return this.encrePale;
    }

    public final int getEtatFond() {
        return this.etatFond;
    }

    public final int getEtatTexte() {
        return this.etatTexte;
    }

    public final int getLigneChoisie() {
        return this.ligneChoisie;
    }

    public final int getLigneMaintenant() {
        return this.ligneMaintenant;
    }

    public final int getLivreContour() {
        return this.livreContour;
    }

    public final int getPapier() {
        return this.papier;
    }

    public final int getPastilleContour() {
        return this.pastilleContour;
    }

    public final int getPastilleFond() {
        return this.pastilleFond;
    }

    public final int getPastilleTexte() {
        return this.pastilleTexte;
    }

    public final int getPastilleTexteFort() {
        return this.pastilleTexteFort;
    }

    public final int getPiste() {
        return this.piste;
    }

    public final boolean getPliureClaire() {
        return this.pliureClaire;
    }

    /**
     * Comes from Toon.surAccent applied to the accent in all four palettes, so it follows the
     * accent.
     */
    public final int getSurAccent() {
        return this.surAccent;
    }

    public final int getSurtitre() {
        return this.surtitre;
    }

    public final int getTexteFond() {
        return this.texteFond;
    }

    public final int getTexteFondDoux() {
        return this.texteFondDoux;
    }

    public final boolean getToon() {
        return this.toon;
    }

    public final int getToucheContour() {
        return this.toucheContour;
    }

    public final int getToucheFond() {
        return this.toucheFond;
    }

    public final int getToucheTexte() {
        return this.toucheTexte;
    }

    public final int getTrait() {
        return this.trait;
    }

    public final int getVodContour() {
        return this.vodContour;
    }

    public final int getVodFond() {
        return this.vodFond;
    }

    public final int getVodTexte() {
        return this.vodTexte;
    }

    /**
     * Holds the palette builders; duLayout is the only public entry point and the rest are
     * private.
     */
    /** La palette du thème actif, pour les appelants Kotlin du compagnon. */
    public static CouleursMagazine duLayout(int i) {
        return Companion.duLayout(i);
    }

    public static final class Companion {
        /**
         * Ignores the marker argument and simply runs the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        // Picks the palette matching the active theme.
        public final CouleursMagazine duLayout(int i) {
            // Fripon wins over every other flag. Otherwise a non-dark theme gives clair even when
            // calyne is set, and a dark theme gives calyne when that flag is on, else
            // marvinSombre. For example, dark on with calyne and fripon off yields marvinSombre.
            return AppTheme.INSTANCE.getFripon() ? fripon(i) : !AppTheme.INSTANCE.getDark() ? clair(i) : AppTheme.INSTANCE.getCalyne() ? calyne(i) : marvinSombre(i);
        }

        private final CouleursMagazine clair(int i) {
            // In the light palette, the text colors and both chip text colors come from
            // MarvinCouleurs when the Marvin structure flag is on, and otherwise from fixed colors
            // passed through AppTheme.ink. The accent fills both accent and vodContour, and
            // pliureClaire is true.
            return new CouleursMagazine(AppTheme.INSTANCE.getStructureMarvin() ? MarvinCouleurs.INSTANCE.getTexte() : AppTheme.INSTANCE.ink(Color.rgb(17, 28, 55)), AppTheme.INSTANCE.getStructureMarvin() ? MarvinCouleurs.INSTANCE.getTexteGris() : AppTheme.INSTANCE.ink(Color.rgb(63, 77, 102)), -1, Color.rgb(214, 222, 232), AppTheme.INSTANCE.getStructureMarvin() ? MarvinCouleurs.INSTANCE.getTexteGris() : AppTheme.INSTANCE.ink(Color.rgb(63, 77, 102)), AppTheme.INSTANCE.getStructureMarvin() ? MarvinCouleurs.INSTANCE.getTexte() : AppTheme.INSTANCE.ink(Color.rgb(17, 28, 55)), Color.rgb(255, 253, 248), Color.rgb(20, 20, 20), Color.rgb(44, 42, 39), Color.rgb(85, 82, 76), Color.rgb(138, 134, 126), Color.rgb(180, 35, 47), Color.rgb(228, 224, 214), Color.rgb(228, 224, 214), Color.rgb(243, 238, 227), Color.rgb(250, 246, 238), Color.rgb(228, 224, 214), Color.rgb(220, 215, 204), 0, Color.rgb(20, 20, 20), i, Color.rgb(239, 234, 224), Color.rgb(58, 54, 49), -1, Color.rgb(201, 211, 224), Color.rgb(17, 28, 55), i, Toon.INSTANCE.surAccent(i), AppTheme.INSTANCE.focusRing(), true, false);
        }

        private final CouleursMagazine fripon(int i) {
            // Built almost entirely from Toon's named colors, this is the only palette with toon
            // true and an opaque VOD fill.
            return new CouleursMagazine(Toon.INSTANCE.getCREME(), Color.rgb(233, 220, 250), Toon.INSTANCE.getCREME(), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getENCRE_DOUCE(), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getCREME(), Toon.INSTANCE.getENCRE(), Color.rgb(43, 26, 71), Toon.INSTANCE.getENCRE_DOUCE(), Color.rgb(122, 100, 160), Color.rgb(215, 55, 140), Color.rgb(230, 217, 245), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getJAUNE(), Color.rgb(255, 239, 214), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getCYAN(), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getCREME(), Toon.INSTANCE.getCREME(), Toon.INSTANCE.getENCRE(), Toon.INSTANCE.getENCRE(), i, Toon.INSTANCE.surAccent(i), AppTheme.INSTANCE.focusRing(), false, true);
        }

        private final CouleursMagazine marvinSombre(int i) {
            // In the dark Marvin palette, texteFond and texteFondDoux come from MarvinCouleurs and
            // most other colors from AppTheme.Dark, with the accent again on vodContour and
            // accent.
            return new CouleursMagazine(MarvinCouleurs.INSTANCE.getTexte(), MarvinCouleurs.INSTANCE.getTexteGris(), AppTheme.Dark.INSTANCE.getPANEL(), AppTheme.Dark.INSTANCE.getLINE(), AppTheme.Dark.INSTANCE.getMUTED(), AppTheme.Dark.INSTANCE.getTEXT(), AppTheme.Dark.INSTANCE.getPANEL(), AppTheme.Dark.INSTANCE.getTEXT(), AppTheme.Dark.INSTANCE.getSOFT(), AppTheme.Dark.INSTANCE.getMUTED(), Color.rgb(139, 151, 171), Color.rgb(157, 184, 255), AppTheme.Dark.INSTANCE.getLINE(), AppTheme.Dark.INSTANCE.getLINE(), AppTheme.Dark.INSTANCE.getSURFACE_HIGH(), gris(10), AppTheme.Dark.INSTANCE.getLINE(), Color.rgb(51, 64, 90), 0, AppTheme.Dark.INSTANCE.getTEXT(), i, AppTheme.Dark.INSTANCE.getSURFACE_HIGH(), Color.rgb(214, 222, 234), Color.rgb(29, 36, 51), Color.rgb(47, 58, 80), AppTheme.Dark.INSTANCE.getTEXT(), i, Toon.INSTANCE.surAccent(i), AppTheme.INSTANCE.focusRing(), false, false);
        }

        private final CouleursMagazine calyne(int i) {
            // Same layout as marvinSombre, but texteFond and texteFondDoux come from
            // AppTheme.Dark, and the track, line and button surfaces use their own fixed values.
            return new CouleursMagazine(AppTheme.Dark.INSTANCE.getTEXT(), AppTheme.Dark.INSTANCE.getMUTED(), AppTheme.Dark.INSTANCE.getPANEL(), AppTheme.Dark.INSTANCE.getLINE(), AppTheme.Dark.INSTANCE.getMUTED(), AppTheme.Dark.INSTANCE.getTEXT(), AppTheme.Dark.INSTANCE.getPANEL(), AppTheme.Dark.INSTANCE.getTEXT(), AppTheme.Dark.INSTANCE.getSOFT(), AppTheme.Dark.INSTANCE.getMUTED(), Color.rgb(127, 136, 154), AppTheme.Dark.INSTANCE.getMUTED(), Color.rgb(38, 43, 52), Color.rgb(35, 39, 47), Color.rgb(30, 35, 43), gris(10), Color.rgb(35, 39, 47), Color.rgb(43, 49, 60), 0, AppTheme.Dark.INSTANCE.getTEXT(), i, Color.rgb(30, 35, 43), Color.rgb(201, 208, 219), Color.rgb(26, 30, 36), Color.rgb(43, 49, 60), AppTheme.Dark.INSTANCE.getTEXT(), i, Toon.INSTANCE.surAccent(i), AppTheme.INSTANCE.focusRing(), false, false);
        }

        // White with the given alpha.
        private final int gris(int i) {
            return Color.argb(i, 255, 255, 255);
        }
    }
}
