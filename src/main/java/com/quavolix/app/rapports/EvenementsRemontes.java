/*
 * Picks a TypeRapport from two flags, checking crash first, so crash-and-error gives PLANTAGE and
 * neither gives INFO.
 */
package com.quavolix.app.rapports;

public final class EvenementsRemontes {
    public static final EvenementsRemontes INSTANCE = new EvenementsRemontes();

    private EvenementsRemontes() {
    }

    public static final TypeRapport type(String code, boolean estErreur, boolean estCrash) {
        if (estCrash) return TypeRapport.PLANTAGE;
        if (estErreur) return TypeRapport.ERREUR;
        return TypeRapport.INFO;
    }
}
