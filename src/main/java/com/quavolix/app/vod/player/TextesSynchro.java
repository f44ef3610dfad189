/*
 * Builds every display string for the sync information panel and the tunnel-mode rules by passing
 * a fixed French template to Tr.INSTANCE. t() is used for plain text and f() for templates with
 * positional %n$ arguments. The class holds no state, and its single INSTANCE serves both
 * RegleTunnel.Textes and InfosSynchro.Textes. String parameters are checked for null up front, so
 * a missing value fails at the call and not later inside formatting.
 */
package com.quavolix.app.vod.player;

import com.quavolix.app.cheminreglages.CheminReglages;
import com.quavolix.app.cheminreglages.DestinationReglage;
import com.quavolix.app.i18n.Tr;

import java.util.Objects;

/**
 * Textes de synchronisation ([RegleTunnel.Textes] et [InfosSynchro.Textes]), traduits par Tr.
 */
public final class TextesSynchro implements RegleTunnel.Textes, InfosSynchro.Textes {

    /**
     * Shared stateless instance; the private constructor below makes it the only one.
     */
    public static final TextesSynchro INSTANCE = new TextesSynchro();

    private TextesSynchro() {}

    /**
     * passe only chooses between the "switched to" and "kept at" screen templates. mesuree picks a
     * separately translated qualifier that fills %2$s. Example: ("23.976", true, "24", true) gives
     * the "switched to 24 Hz" line with the measured qualifier.
     */
    @Override
    public String cadenceConnue(String cadencePourAffichage, boolean mesuree, String cadenceEcran, boolean passe) {
        Objects.requireNonNull(cadencePourAffichage, "cadencePourAffichage");
        Objects.requireNonNull(cadenceEcran, "cadenceEcran");
        return passe
            ? Tr.INSTANCE.f(
                "Cadence de l\u2019\u00e9cran : film \u00e0 %1$s i/s (%2$s) \u00b7 \u00e9cran pass\u00e9 \u00e0 %3$s Hz",
                cadencePourAffichage, Tr.INSTANCE.t(mesuree ? "mesur\u00e9e" : "annonc\u00e9e"), cadenceEcran)
            : Tr.INSTANCE.f(
                "Cadence de l\u2019\u00e9cran : film \u00e0 %1$s i/s (%2$s) \u00b7 \u00e9cran gard\u00e9 \u00e0 %3$s Hz",
                cadencePourAffichage, Tr.INSTANCE.t(mesuree ? "mesur\u00e9e" : "annonc\u00e9e"), cadenceEcran);
    }

    @Override
    public String cadenceEnCours() {
        return Tr.INSTANCE.t("Cadence de l\u2019\u00e9cran : mesure en cours\u2026");
    }

    @Override
    public String cadenceInconnue(String cadenceEcran) {
        Objects.requireNonNull(cadenceEcran, "cadenceEcran");
        return Tr.INSTANCE.f(
            "Cadence de l\u2019\u00e9cran : inconnue \u00b7 \u00e9cran gard\u00e9 \u00e0 %1$s Hz",
            cadenceEcran);
    }

    /**
     * The whole sentence is picked first and then passed to t(), so each variant is translated as
     * a complete phrase.
     */
    @Override
    public String calage(boolean parTv) {
        return Tr.INSTANCE.t(parTv
            ? "Calage de l\u2019image et du son : par la TV"
            : "Calage de l\u2019image et du son : par quavoLix");
    }

    /**
     * decalageSonMs goes in through %1$d with no range check, so a negative offset shows with its
     * minus sign.
     */
    @Override
    public String egaliseur(boolean enMarche, int decalageSonMs) {
        return enMarche
            ? Tr.INSTANCE.f("\u00c9galiseur : en marche \u00b7 d\u00e9calage du son : %1$d ms", decalageSonMs)
            : Tr.INSTANCE.f("\u00c9galiseur : arr\u00eat\u00e9 \u00b7 d\u00e9calage du son : %1$d ms", decalageSonMs);
    }

    /**
     * The placeholder is filled with the settings path that CheminReglages gives for
     * DestinationReglage.LECTURE_SON.
     */
    @Override
    public String egaliseurLaisseALAmpli() {
        return Tr.INSTANCE.f(
            "\u00c9galiseur et d\u00e9calage du son : non appliqu\u00e9s, le son est laiss\u00e9 \u00e0 l\u2019ampli (%1$s)",
            CheminReglages.INSTANCE.ici(DestinationReglage.LECTURE_SON));
    }

    @Override
    public String frequencesTv(String frequences) {
        Objects.requireNonNull(frequences, "frequences");
        return Tr.INSTANCE.f("Fr\u00e9quences propos\u00e9es par la TV : %1$s", frequences);
    }

    @Override
    public String imageDecodeeTvAfficheeAppli() {
        return Tr.INSTANCE.t("Image : d\u00e9cod\u00e9e par la TV, affich\u00e9e par quavoLix");
    }

    @Override
    public String imageLogicielleAppli() {
        return Tr.INSTANCE.t("Image : d\u00e9cod\u00e9e et affich\u00e9e par quavoLix (d\u00e9codage logiciel)");
    }

    @Override
    public String imageParLaTv() {
        return Tr.INSTANCE.t("Image : d\u00e9cod\u00e9e et affich\u00e9e par la TV");
    }

    /**
     * detail is inserted as given and not translated again, so the caller must pass text that is
     * already translated.
     */
    @Override
    public String ligne(String detail) {
        Objects.requireNonNull(detail, "detail");
        return Tr.INSTANCE.f("Synchronisation : %1$s", detail);
    }

    @Override
    public String normal() {
        return Tr.INSTANCE.t("par quavoLix (mode normal)");
    }

    /**
     * raison is inserted verbatim; raison() below is what produces a translated reason text.
     */
    @Override
    public String normalAvecRaison(String raison) {
        Objects.requireNonNull(raison, "raison");
        return Tr.INSTANCE.f("par quavoLix (mode normal) (%1$s)", raison);
    }

    /**
     * This enum switch expression has no default, so every RegleTunnel.Raison constant needs its
     * own case here or the code no longer compiles.
     */
    @Override
    public String raison(RegleTunnel.Raison quoi) {
        Objects.requireNonNull(quoi);
        return switch (quoi) {
            case REGLAGE -> Tr.INSTANCE.t("d\u00e9sactiv\u00e9e dans les r\u00e9glages");
            case RETOUR_NORMAL -> Tr.INSTANCE.t("retour au mode normal pendant cette lecture");
            case ECHEC_PRECEDENT -> Tr.INSTANCE.t("\u00e9chec pr\u00e9c\u00e9dent sur cette TV");
            case LOGICIEL -> Tr.INSTANCE.t("d\u00e9codage logiciel");
            case DECODEUR -> Tr.INSTANCE.t("la TV ne le propose pas pour ce film");
            case SON -> Tr.INSTANCE.t("son non compatible");
            case SON_REFUSE -> Tr.INSTANCE.t("ce son est refus\u00e9 en tunnel par cette TV");
        };
    }

    /**
     * The durations "10 s" and "6 s" are literal text and are not derived from any value. Like
     * raison(), this switch must cover every SurveillanceTunnel.Cause constant.
     */
    @Override
    public String retourNormal(SurveillanceTunnel.Cause cause) {
        Objects.requireNonNull(cause);
        String causeTxt = switch (cause) {
            case PAS_D_IMAGE -> Tr.INSTANCE.t("pas d\u2019image apr\u00e8s 10 s");
            case POSITION_FIGEE -> Tr.INSTANCE.t("image fig\u00e9e 6 s");
            case SAUT_BLOQUE -> Tr.INSTANCE.t("saut qui ne repart pas");
            case ERREUR_DECODEUR -> Tr.INSTANCE.t("erreur du d\u00e9codeur");
            case REFUS_DU_SON -> Tr.INSTANCE.t("son refus\u00e9 par la TV");
        };
        return Tr.INSTANCE.f("Retour au mode normal : %1$s", causeTxt);
    }

    /**
     * Each InfosSynchro.Son constant maps to one complete translated line; the switch has no
     * fallback.
     */
    @Override
    public String son(InfosSynchro.Son decodage) {
        Objects.requireNonNull(decodage);
        return switch (decodage) {
            case TV -> Tr.INSTANCE.t("Son : d\u00e9cod\u00e9 par la TV");
            case APPLI -> Tr.INSTANCE.t("Son : d\u00e9cod\u00e9 par quavoLix");
            case AMPLI -> Tr.INSTANCE.t("Son : envoy\u00e9 tel quel \u00e0 l\u2019ampli ou \u00e0 la TV");
        };
    }

    /**
     * Kept apart from son() because this case needs its own wording for TV decoding mixed down to
     * stereo.
     */
    @Override
    public String sonMisEnStereo() {
        return Tr.INSTANCE.t("Son : d\u00e9cod\u00e9 par la TV, mis en st\u00e9r\u00e9o pour le tunnel");
    }

    @Override
    public String tunnel() {
        return Tr.INSTANCE.t("par la TV (mode tunnel)");
    }
}
