/*
 * A single shared instance builds the log line for a throughput test that stopped because the
 * provider connection at the given address closed.
 */
package com.quavolix.app.testdebit;

// Le compte rendu du test de débit.
public final class JournalDebit {
    public static final JournalDebit INSTANCE = new JournalDebit();

    private JournalDebit() {}

    public final String ligneFermeture(String adresse) {
        return "Test de débit interrompu : connexion au fournisseur fermée à " + adresse
                + ", fermeture confirmée ; la prochaine ouverture attend 2 s de plus";
    }
}
