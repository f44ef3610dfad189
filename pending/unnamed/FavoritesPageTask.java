/*
 * Wraps a FavoritesPage and a kind byte in a no-argument callable, so one class can stand for
 * several page actions. invoke reads kind and forwards the page to the matching static helper,
 * returning that helper's result.
 */
package unnamed;

import com.quavolix.app.hote.NavigationKt;
import com.quavolix.app.ui.favorites.FavoritesPage;
import kotlin.jvm.functions.Function0;

public final class FavoritesPageTask implements Function0 {
    public final byte kind;
    public final FavoritesPage page;

    public FavoritesPageTask(FavoritesPage favoritesPage, byte b) {
        this.kind = b;
        this.page = favoritesPage;
    }

    // Runs the favorites page action selected by kind.
    @Override
    public final Object invoke() {
        byte b = this.kind;
        FavoritesPage favoritesPage = this.page;
        switch (b) {
            case 0:
                return FavoritesPage.rereadAfterCorrection(favoritesPage);
            case 1:
                return FavoritesPage.loadFavorites(favoritesPage);
            case 2:
                return FavoritesPage.requestMenuFocus(favoritesPage);
            // Any kind other than 0, 1 or 2, negative bytes included, falls through to releasing
            // the page through NavigationKt.
            default:
                return NavigationKt.releaseFavoritesPage(favoritesPage);
        }
    }
}
