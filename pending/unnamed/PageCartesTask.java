/*
 * Callable that builds one of two PageCartes views on demand and returns the created object. Kind
 * 0 creates the panel, and every other kind creates the title view.
 */
package unnamed;

import com.quavolix.app.ui.settings.PageCartes;
import kotlin.jvm.functions.Function0;

public final class PageCartesTask implements Function0 {
    public final PageCartes cartes;
    public final byte kind;

    public PageCartesTask(PageCartes pageCartes, byte b) {
        this.kind = b;
        this.cartes = pageCartes;
    }

    @Override
    public final Object invoke() {
        byte b = this.kind;
        PageCartes pageCartes = this.cartes;
        switch (b) {
            case 0:
                return PageCartes.createPanneau(pageCartes);
            default:
                return PageCartes.createTitreView(pageCartes);
        }
    }
}
