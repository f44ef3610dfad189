/*
 * Runs a column-adding statement through a caller-supplied callback and swallows only the failure
 * that reports the column already exists, so a schema upgrade can be run again without error. The
 * check walks the whole cause chain, because a wrapping exception may carry the database message
 * only in a nested cause.
 */
package com.quavolix.app.maintenance;

import kotlin.jvm.functions.Function1;
import unnamed.StringUtils;

/**
 * Ajout idempotent d'une colonne dans une table.
 *
 * <p>On exécute la requête et l'on n'avale l'erreur QUE si elle signale que la
 * colonne existe déjà (jeton {@code duplicate column name} dans le message de
 * l'exception ou de l'une de ses causes, casse ignorée). Toute autre erreur est
 * relancée telle quelle.
 */
public final class AjoutColonne {

    /** Jeton signant l'erreur de collision de nom de colonne de SQLite. */
    private static final String JETON_COLONNE_EXISTANTE = "duplicate column name";

    /** Instance unique. */
    public static final AjoutColonne INSTANCE = new AjoutColonne();

    private AjoutColonne() { }

    /**
     * Exécute {@code sql} (un {@code ALTER TABLE … ADD COLUMN …}) via
     * {@code action}.
     *
     * <p>Si l'erreur signale {@code duplicate column name}, elle est avalée (la
     * colonne est déjà là). Toute autre erreur est relancée telle quelle.
     *
     * @param action exécution de la requête de modification.
     * @param sql requête de modification à passer à {@code action}.
     */
    public static void ajouter(final Function1 action, final String sql) {
        try {
            action.invoke(sql);
        } catch (Exception erreur) {
            if (!colonneDejaLa(erreur)) {
                // Any other failure escapes unchanged, so a typo in sql or a missing table still
                // reaches the caller.
                throw erreur;
            }
            // La colonne est déjà là, l'erreur est avalée.
        }
    }

    /**
     * {@code true} si {@code erreur} ou l'une de ses causes porte le jeton
     * {@code duplicate column name} (casse ignorée) ; {@code false} sinon.
     */
    public static boolean colonneDejaLa(final Throwable erreur) {
        Throwable courant = erreur;
        // Walks erreur, then its cause, and so on until getCause returns null; a null erreur gives
        // false at once. Example: a wrapper with message "upgrade failed" whose cause says
        // "Duplicate column name: year" returns true at the second step.
        while (courant != null) {
            String message = courant.getMessage();
            if (message != null) {
                if (StringUtils.contains(message, JETON_COLONNE_EXISTANTE, true)) {
                    return true;
                }
            }
            courant = courant.getCause();
        }
        return false;
    }
}
