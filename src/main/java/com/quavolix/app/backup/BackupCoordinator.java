/*
 * Keeps backup bookkeeping in one private SharedPreferences file: the first-launch question flag,
 * a pending catalog rebuild, a one-shot notice that the journal was set aside, and the times of
 * the last save and restore. The mark methods write these keys, and the read methods turn them
 * into decisions or into the status line built by statusText(). markRestoreCompleted and
 * markJournalSetAside write with commit, which blocks until written, while the other writers
 * use apply.
 */
package com.quavolix.app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import unnamed.Failure;
import unnamed.ResultUtils;
import unnamed.CollectionUtils;
import unnamed.ArrayUtils;

public final class BackupCoordinator {

    public static final BackupCoordinator INSTANCE = new BackupCoordinator();
    private static final String RUNTIME_PREFS = "quavolix_backup_runtime";
    private static final String KEY_FIRST_LAUNCH_ASKED = "first_launch_asked";
    private static final String KEY_NEEDS_CATALOG_REBUILD = "needs_catalog_rebuild";
    private static final String KEY_RESTORED_PROVIDER_COUNT = "restored_provider_count";
    private static final String KEY_LAST_SAVE_AT = "last_save_at";
    private static final String KEY_LAST_RESTORE_AT = "last_restore_at";
    private static final String KEY_JOURNAL_SET_ASIDE = "journal_set_aside";

    private BackupCoordinator() {
    }

    /**
     * This always returns true and never reads the context.
     */
    public static final boolean schedule(Context context) {
        return true;
    }

    public static final String statusText(Context context) {
        SharedPreferences prefs = prefs(context);
        Object points;
        try {
            // A failure to list restore points is wrapped in Failure instead of being thrown, so the
            // status line can still be built; ResultUtils.exceptionOrNull extracts the error for logging.
            points = new RestorePoints(context).list().size();
        } catch (Throwable e) {
            points = new Failure(e);
        }
        Throwable error = ResultUtils.exceptionOrNull(points);
        if (error != null) {
            Erreurs.INSTANCE.noter("sauvegarde", "compter les points de restauration", error);
        }
        // Zéro point quand la liste n'a pas pu être lue.
        int safePoints = ((Number) (points instanceof Failure ? Integer.valueOf(0) : points)).intValue();
        long lastSave = prefs.getLong(KEY_LAST_SAVE_AT, 0L);
        long lastRestore = prefs.getLong(KEY_LAST_RESTORE_AT, 0L);
        // A stored value of 0, which is also the default for a missing key, means no save has been
        // recorded.
        String lastSaveText = lastSave > 0L
                ? Tr.INSTANCE.f("Dernière sauvegarde : %1$s", formatDate(lastSave))
                : Tr.INSTANCE.t("Aucune sauvegarde faite avec cette installation");
        String lastRestoreText = lastRestore > 0L
                ? Tr.INSTANCE.f("restaurée le %1$s", formatDate(lastRestore))
                : null;
        // Counts of 0 and 1 use the singular wording, and 2 or more use the plural.
        String pointsText = safePoints > 1
                ? Tr.INSTANCE.f("%1$d points de restauration", safePoints)
                : Tr.INSTANCE.f("%1$d point de restauration", safePoints);
        // lastRestoreText is null when no restore has been recorded; the pieces are joined with a
        // spaced middle dot.
        List<String> parts = ArrayUtils.listOfNotNull(new String[]{lastSaveText, lastRestoreText, pointsText});
        return CollectionUtils.joinToString(parts, "  ·  ", null, null, null, 62);
    }

    /**
     * This reports the notice only once: after a true result the flag is cleared, so later calls
     * return false until markJournalSetAside runs again.
     */
    public static final boolean takeJournalSetAsideNotice(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_JOURNAL_SET_ASIDE, false)) {
            return false;
        }
        prefs.edit().putBoolean(KEY_JOURNAL_SET_ASIDE, false).apply();
        return true;
    }

    public static final boolean firstLaunchAsked(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_LAUNCH_ASKED, false);
    }

    public static final void markFirstLaunchAsked(Context context) {
        prefs(context).edit().putBoolean(KEY_FIRST_LAUNCH_ASKED, true).apply();
    }

    public static final void markJournalSetAside(Context context) {
        prefs(context).edit().putBoolean(KEY_JOURNAL_SET_ASIDE, true).commit();
    }

    /**
     * All keys land in one commit. For example, restoredProviderCount 3 sets the rebuild flag and
     * 0 clears it. The first-launch question is also marked as asked.
     */
    public static final void markRestoreCompleted(Context context, int restoredProviderCount) {
        prefs(context).edit()
                .putLong(KEY_LAST_RESTORE_AT, System.currentTimeMillis())
                .putInt(KEY_RESTORED_PROVIDER_COUNT, restoredProviderCount)
                .putBoolean(KEY_NEEDS_CATALOG_REBUILD, restoredProviderCount > 0)
                .putBoolean(KEY_FIRST_LAUNCH_ASKED, true)
                .commit();
    }

    public static final void markSaved(Context context) {
        prefs(context).edit().putLong(KEY_LAST_SAVE_AT, System.currentTimeMillis()).apply();
    }

    public static final void markCatalogRebuildCompleted(Context context) {
        prefs(context).edit().putBoolean(KEY_NEEDS_CATALOG_REBUILD, false).apply();
    }

    public static final boolean needsCatalogRebuild(Context context) {
        return prefs(context).getBoolean(KEY_NEEDS_CATALOG_REBUILD, false);
    }

    public static final String runtimePreferencesName() {
        return RUNTIME_PREFS;
    }

    private static final String formatDate(long millis) {
        // The date pattern itself goes through Tr, so a translation can change the format; the
        // locale also comes from Tr.
        return new SimpleDateFormat(Tr.INSTANCE.t("dd/MM/yyyy HH:mm"), Tr.INSTANCE.locale())
                .format(new Date(millis));
    }

    /**
     * Going through the application context makes every caller share the same file; mode 0 is
     * private mode.
     */
    private static final SharedPreferences prefs(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getSharedPreferences(RUNTIME_PREFS, 0);
    }
}
