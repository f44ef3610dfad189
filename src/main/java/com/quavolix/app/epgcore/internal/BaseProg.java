/*
 * Program store access with nested transactions, batch checks, reads of first-column strings and
 * prepared statements.
 */
package com.quavolix.app.epgcore.internal;

import java.util.List;

/** L'accès SQLite du guide des programmes. */
public interface BaseProg {
    void annuler();

    void commencer();

    void commencer(String nom);

    void executer(String sql, List<? extends Object> liaison);

    List<String> lire(String sql, List<? extends Object> liaison);

    boolean lotDepasse();

    InstructionProg preparer(String sql);

    void valider();

    /**
     * Deprecated static defaults: the named commencer ignores its name and opens an unnamed
     * transaction, and lotDepasse always reports false.
     */
    public final class DefaultImpls {
        @Deprecated
        public static void commencer(BaseProg baseProg, String str) {
            baseProg.commencer();
        }

        @Deprecated
        public static boolean lotDepasse(BaseProg baseProg) {
            return false;
        }
    }
}
