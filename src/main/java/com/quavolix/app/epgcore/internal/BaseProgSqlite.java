/*
 * Implements program storage on an Android SQLiteDatabase. Each commencer pushes a measured
 * transaction onto a deque; valider pops and commits the newest, and annuler pops and abandons it
 * if there is one. lotDepasse asks the measure at the head of the deque. Statements from preparer
 * are wrapped in Instruction, which rebinds every value by position before each run.
 */
package com.quavolix.app.epgcore.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavolix.app.data.TransactionMesuree;
import com.quavolix.app.data.TransactionMesureeKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import unnamed.IterableUtils;
import unnamed.Preconditions;
import unnamed.TransactionDeque;

public final class BaseProgSqlite implements BaseProg {
    private final SQLiteDatabase db;
    /**
     * Open measured transactions, oldest at the head and newest at the tail.
     */
    private final TransactionDeque ouvertes;

    /** Une instruction compilée, dont les valeurs se lient à nouveau à chaque appel. */
    public static final class Instruction implements InstructionProg {
        private final SQLiteStatement statement;

        public Instruction(SQLiteStatement instruction) {
            this.statement = instruction;
        }

        private final void lier(Object[] valeurs) {
            // Clearing first stops a value bound by an earlier call from staying on a position
            // that this call leaves out.
            this.statement.clearBindings();
            int secondes = 0;
            for (Object valeur : valeurs) {
                // SQLite positions start at 1, so the counter is increased before binding.
                secondes++;
                if (valeur == null) {
                    this.statement.bindNull(secondes);
                } else if (valeur instanceof Long) {
                    this.statement.bindLong(secondes, ((Number) valeur).longValue());
                } else if (valeur instanceof Integer) {
                    // Integers are bound as longs; any other non-null type, booleans and doubles
                    // included, is bound as its toString text.
                    this.statement.bindLong(secondes, ((Number) valeur).intValue());
                } else {
                    this.statement.bindString(secondes, valeur.toString());
                }
            }
        }

        @Override
        public final long compter(Object[] liaison) {
            lier(liaison);
            // Expects a query returning one row and one column, as simpleQueryForLong requires.
            return this.statement.simpleQueryForLong();
        }

        @Override
        public final int ecrire(Object... liaison) {
            lier(liaison);
            // Returns the number of rows changed by the update or delete.
            return this.statement.executeUpdateDelete();
        }

        @Override
        public final void fermer() {
            this.statement.close();
        }
    }

    public BaseProgSqlite(SQLiteDatabase base) {
        this.db = base;
        this.ouvertes = new TransactionDeque();
    }

    @Override
    public final void commencer(String nomMesure) {
        this.ouvertes.addLast(TransactionMesureeKt.commencerMesure(this.db, nomMesure));
    }

    @Override
    public final void executer(String sql, List<? extends Object> liaison) {
        // Values go to execSQL as an array, in position order.
        this.db.execSQL(sql, liaison.toArray(new Object[0]));
    }

    @Override
    public final List<String> lire(String sql, List<? extends Object> liaison) {
        ArrayList<String> resultat = new ArrayList<>();
        SQLiteDatabase sQLiteDatabase = this.db;
        Collection arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(liaison, 10));
        for (Object obj : liaison) {
            // rawQuery takes only strings, so each value is turned into its text and null stays
            // null.
            arrayList.add(obj != null ? obj.toString() : null);
        }
        Object[] array = arrayList.toArray(new String[0]);
        Cursor cursor = sQLiteDatabase.rawQuery(sql, (String[]) array);
        try {
            while (cursor.moveToNext()) {
                // Only the first column is read, and rows where it is null are skipped, so the
                // list can be shorter than the row count.
                String str = cursor.getString(0);
                if (str != null) {
                    resultat.add(str);
                }
            }
        } catch (Throwable e) {
            Preconditions.closeFinally(cursor, e);
            throw e;
        }
        Preconditions.closeFinally(cursor, null);
        return resultat;
    }

    @Override
    public final boolean lotDepasse() {
        TransactionMesuree transactionMesuree;
        TransactionDeque transactionDeque = this.ouvertes;
        if (transactionDeque.isEmpty()) {
            transactionMesuree = null;
        } else {
            // The head is the oldest open measure, the one started by the first commencer that has
            // not been closed.
            transactionMesuree = (TransactionMesuree) transactionDeque.getFirst();
        }
        TransactionMesuree dernier = transactionMesuree;
        if (dernier != null) {
            return dernier.lotDepasse();
        }
        // No open transaction means no batch to exceed.
        return false;
    }

    @Override
    public final InstructionProg preparer(String sql) {
        return new Instruction(Objects.requireNonNull(this.db.compileStatement(sql)));
    }

    /**
     * valider commits the most recently opened measure and must pair with an earlier commencer.
     */
    @Override
    public final void valider() {
        ((TransactionMesuree) this.ouvertes.removeLast()).valider();
    }

    @Override
    public final void annuler() {
        TransactionDeque ouvertes = this.ouvertes;
        // Unlike valider, an empty deque is tolerated here and nothing happens.
        TransactionMesuree dernier = (TransactionMesuree) (ouvertes.isEmpty() ? null : ouvertes.removeLast());
        if (dernier != null) {
            dernier.abandonner();
        }
    }

    @Override
    public final void commencer() {
        commencer("Guide : \u00e9criture");
    }
}
