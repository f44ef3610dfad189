package com.quavolix.app.synchroimageson;

/**
 * Stockage clé→valeur persistant pour la synchro.
 */
public interface StockageSynchro {
    /** Valeur stockée pour [cle], ou null. */
    String lire(String cle);
    /** Écrit [valeur] pour [cle]. */
    void ecrire(String cle, String valeur);
}
