/*
 * Single-method callback that receives a MigrationDatabase through onPostMigrate.
 */
package unnamed;

public interface MigrationListener {
    void onPostMigrate(MigrationDatabase db);
}
