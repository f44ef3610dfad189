/*
 * Single-method callback that receives a SupportSQLiteDatabase through onPostMigrate.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteDatabase;

public interface MigrationListener {
    void onPostMigrate(SupportSQLiteDatabase db);
}
