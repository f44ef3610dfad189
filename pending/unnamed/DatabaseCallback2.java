/*
 * Database lifecycle callbacks: subclasses must implement onOpen, while the default onCreate and
 * onDestructiveMigration only call getClass on db, so a null handle throws.
 */
package unnamed;

public abstract class DatabaseCallback2 {
    public abstract void onOpen(DatabaseHandle db);

    public void onCreate(DatabaseHandle db) {
        DatabaseHandle db2 = db;
        db2.getClass();
    }

    public void onDestructiveMigration(DatabaseHandle db) {
        DatabaseHandle db2 = db;
        db2.getClass();
    }
}
