/*
 * Fits FormulaireMobile's fixed page and validation to the Formulaire contract by delegation, with
 * no test step of its own. Missing values are filled in before the page is built.
 */
package com.quavolix.app.saisiemobile;

import java.util.Map;

import unnamed.EqualsUtil;

/**
 * Fiche de saisie mobile des fournisseurs IPTV (Xtream / M3U) : s'appuie sur {@link FormulaireMobile}
 * pour les pages et la validation.
 *
 * <p>La page reprend le serveur, l'identifiant et la playlist reçus ; le type vaut {@code m3u} s'il est
 * demandé, {@code xtream} sinon.
 */
public final class FormulaireFournisseur implements Formulaire {
    public static final FormulaireFournisseur INSTANCE = new FormulaireFournisseur();

    private FormulaireFournisseur() {
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String page(String jeton, String erreur, Map<String, String> valeurs) {
        FormulaireMobile formulaireMobile = FormulaireMobile.INSTANCE;
        String serveur = valeurs.get("serveur");
        if (serveur == null) {
            serveur = "";
        }
        String serveurValeur = serveur;
        String id = valeurs.get("id");
        if (id == null) {
            id = "";
        }
        String idValeur = id;
        String playlist = valeurs.get("playlist");
        // Missing keys become empty strings. The type is m3u only when exactly m3u was received;
        // null or any other value selects xtream.
        return formulaireMobile.page(jeton, erreur, serveurValeur, idValeur, playlist == null ? "" : playlist, !EqualsUtil.areEqual(valeurs.get("type"), "m3u") ? "xtream" : "m3u");
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String pageTest(String jeton, String info, Map<String, String> valeurs) {
        // The test message is passed in the erreur position, so it appears where an error would.
        return page(jeton, info, valeurs);
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String pageMerci() {
        return FormulaireMobile.INSTANCE.pageMerci();
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String pageRefus() {
        return FormulaireMobile.INSTANCE.pageRefus();
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String tester(Map<String, String> valeurs) {
        // Always null: this form has no test action.
        return null;
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public Object valider(Map<String, String> valeurs) {
        // The connection, or the error to show, comes unchanged from saisieOuErreur.
        return FormulaireMobile.saisieOuErreur(valeurs);
    }
}
