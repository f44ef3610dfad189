/*
 * Gathers in one singleton the messages shown to the user while the phone prepares a film for the
 * TV. Each message is built through Tr on every call and is never cached here. preparation is the
 * only message that takes a value.
 */
package com.quavolix.app.cast.relais;

import com.quavolix.app.i18n.Tr;

//  Les textes de l'encodage par le téléphone, traduits par Tr.
public final class TextesRelais {
    /**
     * The only instance, since the constructor is private.
     */
    public static final TextesRelais INSTANCE = new TextesRelais();

    private TextesRelais() {
    }

    public static String impossible() {
        return Tr.INSTANCE.t("Ce film ne peut pas être préparé pour la télé.");
    }

    public static String imageImpossible() {
        return Tr.INSTANCE.t("L’image de ce film ne peut pas être préparée pour la télé.");
    }

    public static String sonImpossible() {
        return Tr.INSTANCE.t("Le son de ce film ne peut pas être préparé pour la télé.");
    }

    public static String imageRefusee() {
        return Tr.INSTANCE.t("L’image de cette version ne passe pas sur cette télé.");
    }

    /**
     * The same refusal as sonRefuse, but without the closing prompt to choose another version.
     */
    public static String sonRefuseSansAutre() {
        return Tr.INSTANCE.t("Le son de cette version ne passe pas sur une télé.");
    }

    /**
     * Ends with a colon, leading into a choice of versions shown after it.
     */
    public static String sonRefuse() {
        return Tr.INSTANCE.t("Le son de cette version ne passe pas sur une télé. Choisissez-en une autre :");
    }

    public static String refusFournisseur() {
        return Tr.INSTANCE.t("Votre fournisseur a refusé le film. Réessayez plus tard.");
    }

    public static String lenteur() {
        // Announces that the film will resume, whereas tropLent says the film cannot be sent at
        // all.
        return Tr.INSTANCE.t("Le fournisseur est trop lent, le film reprend dans un instant.");
    }

    public static String teleSansAdresse() {
        return Tr.INSTANCE.t("La télé ne donne pas son adresse sur le Wi-Fi : ce film ne peut pas lui être envoyé.");
    }

    public static String appareilSansEncodeur() {
        return Tr.INSTANCE.t("Cet appareil ne peut pas préparer ce film pour la télé.");
    }

    public static String tropLent() {
        return Tr.INSTANCE.t("Le fournisseur est trop lent pour envoyer ce film sur la télé.");
    }

    public static String coupure() {
        return Tr.INSTANCE.t("Le film s’est arrêté sur la télé. Gardez l’appareil allumé et sur le Wi-Fi, puis reprenez sur la télé.");
    }

    public static String batterie() {
        return Tr.INSTANCE.t("Batterie faible : branchez l’appareil pour que le film continue sur la télé.");
    }

    public static String tropDeRelances() {
        return Tr.INSTANCE.t("Ce fichier ne peut pas être envoyé sur la télé par votre appareil. Choisissez une autre version.");
    }

    public static String reprendreSurTele() {
        return Tr.INSTANCE.t("Reprendre sur la télé");
    }

    /**
     * Formatted through Tr.f: %1$d receives pour100 and %% gives a literal percent sign, so 42
     * reads as 42, a space and %.
     */
    public static String preparation(int pour100) {
        return Tr.INSTANCE.f("Préparation du film pour la télé… %1$d %%", pour100);
    }

    public static String premiereFois() {
        return Tr.INSTANCE.t("Pour ce film, votre appareil prépare l’image et le son pour la télé : gardez-le allumé et sur le Wi-Fi pendant le film.");
    }

    public static String sonOrigine() {
        return Tr.INSTANCE.t("La télé jouera le son d'origine du fichier.");
    }
}
