package unnamed;

import com.quavolix.app.ui.marvin.tv.DefinitionMarvin;
import com.quavolix.app.ui.tv.TvPage;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Applies the definition picked at an index of the proposed choices. */
public final class RefChoix implements Function1<Integer, Object> {
    private final List choix;
    private final TvPage page;
    private final ClickAction fermer;

    public RefChoix(List choix, TvPage page, ClickAction fermer, byte kind) {
        this.choix = choix;
        this.page = page;
        this.fermer = fermer;
    }

    @Override
    public Object invoke(Integer index) {
        return DefinitionMarvin.choisirDefinition(choix, page, fermer, index);
    }
}
