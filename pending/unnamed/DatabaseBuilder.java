/*
 * Collects the settings for opening a named database: context, name, callbacks, executors, type
 * converters, auto-migration specs, flags and migrations. A new builder starts with empty lists,
 * allowDowngrade set to true and no migration versions. addMigrations records each migration's
 * start and end version, then hands a copy of the array to migrationContainer.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.Executor;

public final class DatabaseBuilder {
    public final Context context;
    public final String databaseName;
    public final ArrayList callbacks;
    public Executor queryExecutor;
    public Executor transactionExecutor;
    public final ArrayList typeConverters;
    public final ArrayList autoMigrationSpecs;
    public boolean allowDowngrade;
    public final MigrationContainer migrationContainer;
    public final LinkedHashSet pendingMigrations;
    public HashSet migrationVersions;
    public boolean multiInstance;
    public boolean fallbackToDestructiveMigration;
    public DatabaseCallback callback;

    public DatabaseBuilder(Context context, String str) {
        this.context = context;
        this.databaseName = str;
        this.callbacks = new ArrayList();
        this.typeConverters = new ArrayList();
        this.autoMigrationSpecs = new ArrayList();
        this.allowDowngrade = true;
        this.migrationContainer = new MigrationContainer((byte) 1);
        this.pendingMigrations = new LinkedHashSet();
    }

    public final void addMigrations(Migration... pendingMigrations) {
        // migrationVersions stays null until the first addMigrations call, even one with no
        // migrations.
        if (this.migrationVersions == null) {
            this.migrationVersions = new HashSet();
        }
        for (Migration migration : pendingMigrations) {
            HashSet hashSet = this.migrationVersions;
            hashSet.getClass();
            // Both ends go into a set, so migrations 1→2 and 2→3 leave {1, 2, 3}; the shared
            // version 2 is stored once.
            hashSet.add(Integer.valueOf(migration.startVersion));
            HashSet hashSet2 = this.migrationVersions;
            hashSet2.getClass();
            hashSet2.add(Integer.valueOf(migration.endVersion));
        }
        // The container receives its own array, so later writes to the caller's varargs array do
        // not reach it.
        Migration[] copyOf = Arrays.copyOf(pendingMigrations, pendingMigrations.length);
        MigrationContainer migrationContainer = this.migrationContainer;
        migrationContainer.addMigrations(copyOf);
    }
}
