/*
 * Adapts an Android SQLiteDatabase to BaseRecherche. Writes go straight to execSQL. Reads run
 * rawQuery and hand each row, wrapped as a LigneCurseur, to a callback, and chaque and nombre are
 * both built on lire. Transactions run inline when the database is already inside one; otherwise
 * they are handed as a TransactionRunner to the ecrireDans callback chosen at construction.
 */
package com.quavolix.app.recherche;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.ContinuingCallback;
import unnamed.DatabaseRunner;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.LongHolder;
import unnamed.MeasureFunction;
import unnamed.Preconditions;
import unnamed.TransactionRunner;
import kotlin.Unit;

public final class BaseAndroid implements BaseRecherche {

    /**
     * Reads whatever row the cursor currently sits on, so it only means something inside a lire
     * callback, before the cursor moves on or is closed.
     */
    public static final class LigneCurseur implements Ligne {
        private final Cursor cursor;

        public LigneCurseur(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public String texte(int i) {
            if (this.cursor.isNull(i)) {
                return null;
            }
            return this.cursor.getString(i);
        }

        @Override
        public long nombre(int i) {
            // Checking isNull first means a stored 0 and a SQL NULL both come back as 0.
            if (this.cursor.isNull(i)) {
                return 0L;
            }
            return this.cursor.getLong(i);
        }
    }

    private final SQLiteDatabase db;
    private final Function1 ecrireDans;

    public BaseAndroid(SQLiteDatabase db, Function1<? super Function1<? super SQLiteDatabase, ?>, ?> ecrireDans) {
        this.db = db;
        this.ecrireDans = ecrireDans;
    }

    // Sans ecrireDans fourni, les ecritures passent directement par la base.
    public BaseAndroid(SQLiteDatabase database, Function1 ecrireDans, int masque, DefaultConstructorMarker marker) {
        // Bit 2 of masque picks the database-backed runner: masque 2 discards the given
        // ecrireDans, while masque 0 keeps it.
        this(database, (masque & 2) != 0 ? new DatabaseRunner(database, (byte) 0) : ecrireDans);
    }

    private static final Unit ecrireDans$lambda$0(SQLiteDatabase sqLiteDatabase, Function1 action) {
        action.invoke(sqLiteDatabase);
        return Unit.INSTANCE;
    }

    /**
     * Runs the action with the given database and returns Unit.INSTANCE.
     */
    public static Unit executer(Function1 action, SQLiteDatabase sqLiteDatabase) {
        return ecrireDans$lambda$0(sqLiteDatabase, action);
    }

    private static final Unit ecrireDans$lambda$1(Function0 clickAction, SQLiteDatabase sqLiteDatabase) {
        clickAction.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Runs the action and ignores the database argument.
     */
    public static Unit executerTransaction(Function0 clickAction, SQLiteDatabase sqLiteDatabase) {
        return ecrireDans$lambda$1(clickAction, sqLiteDatabase);
    }

    @Override
    public void transaction(Function0 action) {
        // Running inline when a transaction is already open keeps nested calls from going through
        // ecrireDans a second time.
        if (this.db.inTransaction()) {
            action.invoke();
        } else {
            this.ecrireDans.invoke(new TransactionRunner(action, (byte) 1));
        }
    }

    @Override
    public void ecrire(String sql, List<? extends Object> args) {
        // Each list element becomes one bind argument, consumed in order by the '?' markers of
        // sql.
        this.db.execSQL(sql, args.toArray(new Object[0]));
    }

    @Override
    public void lire(String sql, List<String> args, Function1<? super Ligne, Boolean> ligne) {
        Cursor cursor = this.db.rawQuery(sql, args.toArray(new String[0]));
        try {
            // requireNonNull sits inside the try, so a null cursor throws NullPointerException
            // through the same error path.
            LigneCurseur ligneCurseur = new LigneCurseur(Objects.requireNonNull(cursor));
            while (cursor.moveToNext()) {
                // The callback must return a Boolean: false stops the loop early, and a null
                // return would fail on unboxing.
                if (!ligne.invoke(ligneCurseur).booleanValue()) {
                    break;
                }
            }
        } catch (Throwable e) {
            // Both paths pass the cursor to closeFinally, with the thrown error here and null
            // after a normal end, and the error is rethrown unchanged.
            Preconditions.closeFinally(cursor, e);
            throw e;
        }
        Preconditions.closeFinally(cursor, null);
    }

    @Override
    public void chaque(String sql, List<String> args, Function1<? super Ligne, Unit> ligne) {
        lire(sql, args, new ContinuingCallback(ligne, (byte) 0));
    }

    @Override
    public long nombre(String sql, List<String> args) {
        LongHolder compteur = new LongHolder();
        lire(sql, args, new MeasureFunction(compteur, (byte) 10));
        return compteur.value;
    }
}
