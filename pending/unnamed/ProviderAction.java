/*
 * Defers one of two actions on a provider entry until invoke. Which action runs is chosen by the
 * constructor used, not by an argument.
 */
package unnamed;

import com.quavolix.app.data.ProfileStore;
import com.quavolix.app.telephone.reglages.PageAbonnements;
import kotlin.jvm.functions.Function0;

public final class ProviderAction implements Function0 {
    public final byte kind;
    public final ProfileStore.ProviderEntry entry;
    public final PageAbonnements page;

    /**
     * The entry-first constructor sets kind 0, which invoke sends to arrangerFiche$lambda$6.
     */
    public ProviderAction(ProfileStore.ProviderEntry providerEntry, PageAbonnements pageAbonnements) {
        this.kind = 0;
        this.entry = providerEntry;
        this.page = pageAbonnements;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return PageAbonnements.arrangerFiche$lambda$6(this.entry, this.page);
            default:
                return PageAbonnements.provider$lambda$18(this.entry, this.page);
        }
    }

    /**
     * The page-first constructor sets kind 1, which invoke sends to provider$lambda$18; both
     * handlers still receive the entry first and the page second.
     */
    public ProviderAction(PageAbonnements pageAbonnements, ProfileStore.ProviderEntry providerEntry) {
        this.kind = 1;
        this.page = pageAbonnements;
        this.entry = providerEntry;
    }
}
