/*
 * Formats the rate text for a CadenceStandard.Retenue and the session line for a CadenceCommune.
 * Both public methods pass a small function object, built from their argument, to Tr.enFrancais
 * and cast the result to String. lambdaCadence and lambdaSeance expose the private builders
 * cadenceTexte and seance$lambda$2 as static methods.
 */
package com.quavolix.app.lecturecommune.cadence;

import com.quavolix.app.i18n.Tr;

import java.util.Arrays;
import java.util.Locale;

import unnamed.RegleEcouteEcran;
import unnamed.SwitchFunction;
import unnamed.ThemeColors;

public final class TextesCadence {
    public static final TextesCadence INSTANCE = new TextesCadence();

    private TextesCadence() {
    }

    public static String lambdaSeance(CadenceCommune commune) {
        return seance$lambda$2(commune);
    }

    public static String lambdaCadence(CadenceStandard.Retenue retenue) {
        return cadence$lambda$0(retenue);
    }

    private static final String cadence$lambda$0(CadenceStandard.Retenue retenue) {
        return INSTANCE.cadenceTexte(retenue);
    }

    public final String cadence(final CadenceStandard.Retenue retenue) {
        return (String) Tr.INSTANCE.enFrancais(new RegleEcouteEcran(retenue, (byte) 22));
    }

    private final String cadenceTexte(CadenceStandard.Retenue retenue) {
        if (retenue == null) {
            // There are three cases: no Retenue, a Retenue without a value, and a value with its
            // source. Any source other than ANNONCEE is labelled "mesurée".
            return "? i/s";
        }
        if (retenue.getValeur() == null) {
            return ThemeColors.concat("? i/s (", Tr.INSTANCE.t("inconnue"), ")");
        }
        // Unlike TextesAnnonce, trailing zeros are kept, so 25 shows as "25,000 i/s".
        String strFormat = String.format(Locale.FRANCE, "%.3f", Arrays.copyOf(new Object[]{retenue.getValeur()}, 1));
        Tr tr = Tr.INSTANCE;
        return ThemeColors.concat(strFormat, " i/s (", tr.t(retenue.getSource() == CadenceStandard.Source.ANNONCEE ? "annoncée" : "mesurée"), ")");
    }

    private static final String seance$lambda$2(CadenceCommune commune) {
        String texte = Tr.INSTANCE.f("cadence : %1$s", commune.texteCadence());
        String annonce = commune.ligneAnnonce();
        // The line always starts with a " · " separator, and the announcement part is appended
        // only when ligneAnnonce is non-null.
        return ThemeColors.concat(" · ", texte, annonce != null ? " · ".concat(annonce) : "");
    }

    public final String seance(final CadenceCommune cadenceCommune) {
        return (String) Tr.INSTANCE.enFrancais(new SwitchFunction(cadenceCommune, (byte) 1));
    }
}
