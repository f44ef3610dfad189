/*
 * Builds the readable French diagnostic lines about Cast: the device criteria, each button's
 * visibility with its details, and the Cast state code. Every boolean is printed as "oui" or
 * "non".
 */
package com.quavolix.app.cast;

import unnamed.ThemeColors;

/**
 * Les phrases lisibles du diagnostic Cast.
 */
public final class RegleDiagnosticCast {

    public static final RegleDiagnosticCast INSTANCE = new RegleDiagnosticCast();

    private RegleDiagnosticCast() {
    }

    private static String ouiNon(boolean valeur) {
        return valeur ? "oui" : "non";
    }

    /**
     * Le critère d'apparition, dit tel qu'il s'éprouve.
     */
    public static String appareil(boolean reglageCast, boolean appareilTelephone, boolean servicesGoogle) {
        return ThemeColors.append(new StringBuilder(), "Envoi vers une télé : interrupteur ", ouiNon(reglageCast), " · téléphone ou tablette ", ouiNon(appareilTelephone), " · services Google ").append(ouiNon(servicesGoogle)).toString();
    }

    /**
     * Le critère vu par un bouton : montré ou caché, et son détail.
     */
    public static String bouton(String lieu, boolean castPret, String detail, boolean envoiPossible, String raison) {
        // Uses the same rule as the real button, so the diagnostic matches what the screen shows;
        // both castPret and envoiPossible must be true for "montré".
        String etiquette = RegleBoutonCast.INSTANCE.visible(castPret, envoiPossible) ? "montré" : "caché";
        String castEtiquette = ouiNon(castPret);
        String envoiEtiquette = ouiNon(envoiPossible);
        // The reason appears in parentheses only when one is given; null adds nothing.
        String suffixe = raison != null ? ThemeColors.concat(" (", raison, ")") : "";
        StringBuilder texte = ThemeColors.append(new StringBuilder(), "Bouton Cast (", lieu, ") : ", etiquette, " · Google Cast prêt ");
        ThemeColors.append(texte, castEtiquette, " · ", detail, " · à envoyer ");
        return ThemeColors.append(texte, envoiEtiquette, suffixe).toString();
    }

    /**
     * L'état Cast en clair ; {@code null} : la recherche n'a pas commencé.
     */
    public static String etatCast(Integer etat) {
        // Null means discovery has not started; codes 1 to 4 map to fixed phrases.
        if (etat == null) return "recherche pas commencée";
        if (etat == 1) return "aucune télé trouvée";
        if (etat == 2) return "télés trouvées, aucune connectée";
        if (etat == 3) return "connexion en cours";
        if (etat == 4) return "télé connectée";
        // Any other code is printed raw, for example 5 gives "état 5".
        return "état " + etat;
    }
}
