/*
 * Callback that takes a chosen index and passes it to DefinitionMarvin.choisirDefinition, together
 * with the choices list, the page and the close action captured at construction, returning
 * whatever that call returns.
 */
package unnamed;

import com.quavolix.app.ui.marvin.tv.DefinitionMarvin;
import com.quavolix.app.ui.tv.TvPage;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

/** Applies the definition picked at an index of the proposed choices. */
public final class RefChoix implements Function1<Integer, Object> {
    private final List choix;
    private final TvPage page;
    private final Function0 fermer;

    /**
     * The kind byte is accepted but not kept.
     */
    public RefChoix(List choix, TvPage page, Function0 fermer, byte kind) {
        this.choix = choix;
        this.page = page;
        this.fermer = fermer;
    }

    @Override
    public Object invoke(Integer index) {
        return DefinitionMarvin.choisirDefinition(choix, page, fermer, index);
    }
}
