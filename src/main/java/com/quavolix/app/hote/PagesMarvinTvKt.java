/*
 * Builds the exit actions for the Marvin TV page, and only when the Marvin theme is on; otherwise
 * it returns null. One action returns to the saved origin, falling back to home. The other always
 * clears the origin and goes home.
 */
package com.quavolix.app.hote;

import com.quavolix.app.MainActivity;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.marvin.tv.SortiesTvMarvin;

import kotlin.Unit;

/**
 * Sorties de la page TV Marvin : retour à l'origine ou à l'accueil.
 */
public final class PagesMarvinTvKt {

    private static final Unit retourOuAccueil(MainActivity activity) {
        // When nothing could be restored, the stale origin is cleared before home is shown.
        if (!NavigationKt.restoreOrigin(activity)) {
            NavigationKt.clearOrigin(activity);
            PagesCatalogueKt.showHomePage(activity);
        }
        return Unit.INSTANCE;
    }

    private static final Unit accueilSortie(MainActivity activity) {
        NavigationKt.clearOrigin(activity);
        PagesCatalogueKt.showHomePage(activity);
        return Unit.INSTANCE;
    }

    public static final SortiesTvMarvin sortiesTvMarvin(MainActivity activity) {
        activity.getClass();
        if (!AppTheme.INSTANCE.getMarvin()) {
            return null;
        }
        // True both when no origin screen is recorded and when the origin screen is HOME.
        boolean homeOrigin = activity.getOriginScreen$app() == null || activity.getOriginScreen$app() == MainActivity.Screen.HOME;
        return new SortiesTvMarvin(() -> retourOuAccueil(activity), () -> accueilSortie(activity), homeOrigin);
    }
}
