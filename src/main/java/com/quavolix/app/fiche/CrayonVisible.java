/*
 * Decides whether the edit pencil shows. It checks whether any given id is protected by the
 * parental lock, then passes that to RegleCrayon along with whether any protection exists and
 * whether the lock is open.
 */
package com.quavolix.app.fiche;

import android.content.Context;

import com.quavolix.app.parental.ParentalLock;

import java.util.List;

/** Dit si le crayon s'affiche selon le verrou parental et la protection des ids donnés. */
public final class CrayonVisible {
    public static final CrayonVisible INSTANCE = new CrayonVisible();

    private CrayonVisible() {
    }

    public boolean pour(
            Context context,
            String itemType,
            String category,
            List<String> ids
    ) {
        Context appli = context.getApplicationContext();
        boolean filleProtegee = false;
        // The loop stops at the first protected id, and an empty list counts as unprotected.
        for (String id : ids) {
            if (ParentalLock.INSTANCE.isItemProtected(appli, itemType, category, id)) {
                filleProtegee = true;
                break;
            }
        }
        return RegleCrayon.INSTANCE.visible(
                ParentalLock.INSTANCE.hasProtection(appli),
                ParentalLock.INSTANCE.isUnlocked(),
                filleProtegee
        );
    }
}
