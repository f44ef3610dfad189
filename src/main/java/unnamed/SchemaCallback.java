/*
 * Abstract schema hooks for a Room SQLite database at a fixed version. Subclasses create and drop
 * tables, react to the create, open and migration steps, and validate the schema.
 */
package unnamed;

import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.IOException;

public abstract class SchemaCallback {
    public final int version;

    public SchemaCallback(final int version) {
        this.version = version;
    }

    public abstract void createAllTables(final SupportSQLiteDatabase db);

    public abstract void dropAllTables(final SupportSQLiteDatabase db);

    public abstract void onCreate(final SupportSQLiteDatabase db);

    public abstract void onOpen(final SupportSQLiteDatabase db);

    public abstract void onPreMigrate(final SupportSQLiteDatabase db) throws IOException;

    public abstract void onPostMigrate(final SupportSQLiteDatabase db);

    public abstract ValidationResult onValidateSchema(final SupportSQLiteDatabase db) throws IOException;

    public void validateMigration(final SupportSQLiteDatabase db) {
        // A null db fails here with NullPointerException, and any other db reaches the
        // UnsupportedOperationException, so this method never returns normally.
        db.getClass();
        throw new UnsupportedOperationException("validateMigration is deprecated");
    }
}
