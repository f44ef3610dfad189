package com.quavolix.app.saisiemobile;

import java.util.Map;

/**
 * Formulaire servi au téléphone et validation du paquet qu'il renvoie.
 */
public interface Formulaire {

    /**
     * Page envoyee au navigateur du téléphone.
     */
    String page(String jeton, String urlCallback, Map<String, String> valeurs);

    /** Valide le paquet reçu. */
    Object valider(Map<String, String> paquet);

    String tester(Map<String, String> paquet);

    String pageTest(String jeton, String urlCallback, Map<String, String> valeurs);

    String pageRefus();

    String pageMerci();

    /** Corps par défaut de tester et pageTest. */
    final class DefaultImpls {

        @Deprecated
        public static String tester(final Formulaire formulaire, final Map<String, String> paquet) {
            return null;
        }

        @Deprecated
        public static String pageTest(
                final Formulaire formulaire,
                final String jeton,
                final String urlCallback,
                final Map<String, String> valeurs) {
            return formulaire.page(jeton, urlCallback, valeurs);
        }
    }
}
