/*
 * Restarts the whole app process, or only the current screen when the package has no launch
 * intent.
 */
package com.quavolix.app.i18n;

import android.app.Activity;
import android.content.Intent;

/**
 * Redémarre l'application depuis son activité de lancement.
 */
public final class Restart {
    public static final Restart INSTANCE = new Restart();

    private Restart() {}

    /** Relance l'app depuis son lanceur dans une nouvelle tâche, ferme
     * les activités de cette tâche et arrête le processus. Sans
     * intention de lancement, recrée seulement l'activité. */
    public static final void now(Activity activity) {
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // and that case falls through to recreate below.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
            Intent onTop = intent.addFlags(268468224);
            if (onTop != null) {
                activity.startActivity(onTop);
                activity.finishAffinity();
                // The process is ended only after startActivity and finishAffinity, so the new
                // task starts in a fresh process.
                Runtime.getRuntime().exit(0);
                return;
            }
        }
        activity.recreate();
    }
}
