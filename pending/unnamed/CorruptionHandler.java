/*
 * Deletes the files of a database that SQLite reports as corrupt. onCorruption gets a
 * SupportSqliteDatabase for the raw database through the shared DatabaseConnectionHolder, then
 * logs the path. A database that is already closed has only its own file deleted. An open one is
 * first asked for its attached databases and then closed, and each attached file is deleted; when
 * that list could not be read, only the main path is deleted.
 */
package unnamed;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;

public final class CorruptionHandler implements DatabaseErrorHandler {

    public final DatabaseConnectionHolder holder;

    public final SqliteOpenHelperDelegate openHelper;

    public CorruptionHandler(SqliteOpenHelperDelegate sqliteOpenHelperDelegate, DatabaseConnectionHolder databaseConnectionHolder) {
        this.openHelper = sqliteOpenHelperDelegate;
        this.holder = databaseConnectionHolder;
    }

    @Override
    public final void onCorruption(SQLiteDatabase sqLiteDatabase) {
        int unused = androidx.sqlite.db.framework.a.s;
        DatabaseConnectionHolder holder = this.holder;
        // Reuse the cached wrapper only if it still wraps this database
        SupportSqliteDatabase wrappedDb = (SupportSqliteDatabase) holder.db;
        if (wrappedDb == null || !wrappedDb.delegate.equals(sqLiteDatabase)) {
            wrappedDb = new SupportSqliteDatabase(sqLiteDatabase);
            holder.db = wrappedDb;
        }
        SQLiteDatabase rawDb = wrappedDb.delegate;
        Log.e("SupportSQLite", "Corruption reported by sqlite on database: " + rawDb.getPath());
        // A closed database is not queried for attached databases, so only its own path is
        // deleted. A null path leaves nothing to delete.
        if (!rawDb.isOpen()) {
            String path = rawDb.getPath();
            if (path != null) {
                SqliteOpenHelperDelegate.deleteDatabaseFile(path);
                return;
            }
            return;
        }
        Iterable attachedDbs = null;
        // The attached list is read while the connection is still open. A SQLiteException leaves
        // it null, which makes the finally block fall back to the main path. Close failures are
        // swallowed so that deletion still runs.
        try {
            try {
                attachedDbs = wrappedDb.attachedDbs;
            } catch (SQLiteException unused1) {
            }
            try {
                wrappedDb.close();
            } catch (IOException unused2) {
            }
        } finally {
            // The second value of each pair is taken as a file path and deleted.
            if (attachedDbs != null) {
                for (Pair pair : (Iterable<Pair>) attachedDbs) {
                    SqliteOpenHelperDelegate.deleteDatabaseFile((String) pair.second);
                }
            } else {
                String path2 = rawDb.getPath();
                if (path2 != null) {
                    SqliteOpenHelperDelegate.deleteDatabaseFile(path2);
                }
            }
        }
    }
}
