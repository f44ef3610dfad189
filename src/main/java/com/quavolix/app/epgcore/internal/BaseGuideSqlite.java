/*
 * Implements guide schema access on an Android SQLiteDatabase. It keeps the version in row 1 of
 * epg_schema and wraps migration work in a measured non-exclusive transaction.
 */
package com.quavolix.app.epgcore.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.data.TransactionMesureeKt;

import java.util.HashSet;
import java.util.Set;

import unnamed.ActionDeuxArgs;
import kotlin.jvm.functions.Function0;
import unnamed.Preconditions;
import kotlin.Unit;

public final class BaseGuideSqlite implements BaseGuide {
    private final SQLiteDatabase db;

    public BaseGuideSqlite(SQLiteDatabase database) {
        this.db = database;
    }

    /**
     * Exécute l'action puis valide la transaction ouverte par {@link #dansTransaction}, qui est
     * close dans tous les cas.
     */
    public static Unit executerEnTransaction(Function0 actionClick, BaseGuideSqlite baseGuideSqlite) {
        // setTransactionSuccessful is reached only if the action returns normally; after an
        // exception, endTransaction rolls the work back.
        try {
            actionClick.invoke();
            baseGuideSqlite.db.setTransactionSuccessful();
        } finally {
            baseGuideSqlite.db.endTransaction();
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Set<String> colonnes(String source) {
        Set<String> colonnes = new HashSet<>();
        // Column 1 of each table_info row is the column name; an unknown table yields no rows and
        // so an empty set.
        Cursor cursor = this.db.rawQuery("PRAGMA table_info(" + source + ")", (String[]) null);
        try {
            while (cursor.moveToNext()) {
                colonnes.add(cursor.getString(1));
            }
        } catch (Throwable e) {
            // The cursor is closed on both paths, with the failure passed along.
            Preconditions.closeFinally(cursor, e);
            throw e;
        }
        Preconditions.closeFinally(cursor, null);
        return colonnes;
    }

    @Override
    public final void dansTransaction(Function0 actionClick) {
        this.db.beginTransactionNonExclusive();
        TransactionMesureeKt.mesurerBaseTenue("Guide : migration", new ActionDeuxArgs(actionClick, this, (byte) 4));
    }

    @Override
    public final void enregistrerVersion(int version) {
        // INSERT OR REPLACE on the fixed id 1 keeps a single version row, whether or not one
        // existed before.
        this.db.execSQL(
                "INSERT OR REPLACE INTO epg_schema(id, version) VALUES(1, ?)",
                new Object[]{Integer.valueOf(version)}
        );
    }

    @Override
    public final void executer(String sql) {
        // Runs the statement as it is, with no bound values.
        this.db.execSQL(sql);
    }

    @Override
    public final int versionEnregistree() {
        Cursor cursor = this.db.rawQuery("SELECT version FROM epg_schema WHERE id=1", (String[]) null);
        int version;
        try {
            // An empty epg_schema table reports version 0.
            version = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Throwable e) {
            Preconditions.closeFinally(cursor, e);
            throw e;
        }
        Preconditions.closeFinally(cursor, null);
        return version;
    }
}
