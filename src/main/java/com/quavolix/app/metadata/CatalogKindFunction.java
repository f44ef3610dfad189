/*
 * Adapts TmdbCatalogCompleter.forKind to the Function1 interface by binding a database and a
 * connection profile, so the callback can be invoked with just a catalog Kind.
 */
package com.quavolix.app.metadata;

import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.connection.ConnectionProfile;

import kotlin.jvm.functions.Function1;

public final class CatalogKindFunction implements Function1 {
    public final SQLiteDatabase database;
    public final ConnectionProfile profile;

    public CatalogKindFunction(SQLiteDatabase sQLiteDatabase, ConnectionProfile connectionProfile) {
        this.database = sQLiteDatabase;
        this.profile = connectionProfile;
    }

    @Override // kotlin.jvm.functions.Function1
    public final java.lang.Object invoke(java.lang.Object obj) {
        // A non-null argument of any other type fails the cast with ClassCastException.
        return TmdbCatalogCompleter.forKind(this.database, this.profile, (TmdbCatalogCompleter.Kind) obj);
    }
}
