/*
 * Brings the guide database schema up to date by running the migrations that MigrationsGuide
 * reports as pending after the recorded version, in order. migrer hands each migration to
 * base.dansTransaction, and migrer$lambda$0 applies that migration's steps before recording its
 * number. The run stops at the first failing migration and reports the last version reached and
 * the failure in a Resultat. Each step is either raw SQL or a column addition that is skipped when
 * the column already exists.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.maintenance.AjoutColonne;

import java.util.Iterator;
import java.util.Set;

import unnamed.ActionDeuxArgs;
import unnamed.ErreurImpossible;
import unnamed.MeasureFunction;
import kotlin.Unit;

public final class ExecuteurMigrations {
    /**
     * Database wrapper through which every step and every version read or write goes.
     */
    private final BaseGuide base;

    /**
     * The migration that failed, together with the exception it threw.
     */
    public static final class Echec {
        private final Exception cause;
        private final MigrationsGuide.Migration migration;

        public Echec(MigrationsGuide.Migration migration, Exception cause) {
            this.migration = migration;
            this.cause = cause;
        }

        public final Exception getCause() {
            return this.cause;
        }

        public final MigrationsGuide.Migration getMigration() {
            return this.migration;
        }
    }

    /**
     * version is the last migration number applied, or the stored version if none ran; getOk is
     * true exactly when echec is null.
     */
    public static final class Resultat {
        private final Echec echec;
        private final int version;

        public Resultat(int version, Echec echec) {
            this.version = version;
            this.echec = echec;
        }

        public final Echec getEchec() {
            return this.echec;
        }

        public final boolean getOk() {
            return this.echec == null;
        }

        public final int getVersion() {
            return this.version;
        }
    }

    public ExecuteurMigrations(BaseGuide base) {
        this.base = base;
    }

    /**
     * Sql steps run as they are. An AjouterColonne step reads the table's existing columns first:
     * an empty set is treated as a missing table and fails the migration, and a column that
     * already exists is left alone, so the step can run again without error.
     */
    private final void appliquer(MigrationsGuide.Etape etape) {
        if (etape instanceof MigrationsGuide.Etape.Sql) {
            this.base.executer(((MigrationsGuide.Etape.Sql) etape).getTexte());
            return;
        }
        if (!(etape instanceof MigrationsGuide.Etape.AjouterColonne)) {
            ErreurImpossible.throwNoBranch();
            return;
        }
        BaseGuide baseGuide = this.base;
        MigrationsGuide.Etape.AjouterColonne etape2 = (MigrationsGuide.Etape.AjouterColonne) etape;
        Set<String> presentes = baseGuide.colonnes(etape2.getTable());
        if (presentes.isEmpty()) {
            throw new IllegalStateException(("table " + etape2.getTable() + " absente").toString());
        }
        if (!presentes.contains(etape2.getColonne())) {
            // The ALTER statement is built from the step's table, column and definition text;
            // table t, column c and definition "TEXT" give "ALTER TABLE t ADD COLUMN c TEXT".
            AjoutColonne.INSTANCE.ajouter(new MeasureFunction(this, (byte) 25), "ALTER TABLE " + etape2.getTable() + " ADD COLUMN " + etape2.getColonne() + " " + etape2.getDefinition());
        }
    }

    public static Unit executerSql(ExecuteurMigrations migrations, String texte) {
        return appliquer$lambda$1(migrations, texte);
    }

    public static Unit appliquerMigration$stub(MigrationsGuide.Migration migration, ExecuteurMigrations executeurMigrations) {
        return migrer$lambda$0(migration, executeurMigrations);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Creates the version table if needed, then applies the pending migrations in order. version
     * advances only after a migration's transaction returns. If migrations 3 and 4 are pending and
     * 4 throws an Exception, the result is version 3 with 4's failure, and any later migration is
     * not attempted. Interrupts and other throwables are rethrown unchanged.
     */
    public final Resultat migrer() {
        try {
            // CHECK(id=1) limits the table to a single row holding the version.
            this.base.executer("CREATE TABLE IF NOT EXISTS epg_schema(id INTEGER PRIMARY KEY CHECK(id=1), version INTEGER NOT NULL)");
            int version = this.base.versionEnregistree();
            for (MigrationsGuide.Migration migration : MigrationsGuide.INSTANCE.aExecuter(version)) {
                try {
                    // Lets the InterruptedException clause below compile.
                    if (false) {
                        throw (InterruptedException) null;
                    }
                    this.base.dansTransaction(new ActionDeuxArgs(migration, this, (byte) 27));
                    version = migration.getNumero();
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e2) {
                    return new Resultat(version, new Echec(migration, e2));
                }
            }
            return new Resultat(version, null);
        } catch (Throwable erreur) {
            throw sneakyThrow(erreur);
        }
    }

    private static final Unit appliquer$lambda$1(ExecuteurMigrations this$0, String texte) {
        this$0.base.executer(texte);
        return Unit.INSTANCE;
    }

    /**
     * The migration's number is recorded only after all its steps have run, so a failing step
     * leaves the stored version as it was.
     */
    private static final Unit migrer$lambda$0(MigrationsGuide.Migration $migration, ExecuteurMigrations this$0) {
        Iterator<MigrationsGuide.Etape> it = $migration.getEtapes().iterator();
        while (it.hasNext()) {
            this$0.appliquer(it.next());
        }
        this$0.base.enregistrerVersion($migration.getNumero());
        return Unit.INSTANCE;
    }
}
