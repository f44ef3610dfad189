package unnamed;

import java.io.IOException;

public abstract class SchemaCallback {
    public final int version;

    public SchemaCallback(final int version) {
        this.version = version;
    }

    public abstract void createAllTables(final SqlDatabase db);

    public abstract void dropAllTables(final SqlDatabase db);

    public abstract void onCreate(final SqlDatabase db);

    public abstract void onOpen(final SqlDatabase db);

    public abstract void onPreMigrate(final SqlDatabase db) throws IOException;

    public abstract void onPostMigrate(final SqlDatabase db);

    public abstract ValidationResult onValidateSchema(final SqlDatabase db) throws IOException;

    public void validateMigration(final SqlDatabase db) {
        db.getClass();
        throw new UnsupportedOperationException("validateMigration is deprecated");
    }
}
