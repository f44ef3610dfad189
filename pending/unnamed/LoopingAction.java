/*
 * Captures a looping list page, one of its lists, an index and a kind code as a click action. When
 * invoked, it passes the three values to one of two static PageListeLooping helpers and returns
 * the result.
 */
package unnamed;

import com.quavolix.app.ui.looping.listes.PageListeLooping;
import kotlin.jvm.functions.Function0;

public final class LoopingAction implements Function0 {
    public final byte kind;
    public final PageListeLooping looping;
    public final PageListeLooping.Liste liste;
    public final int index;

    public LoopingAction(PageListeLooping looping, PageListeLooping.Liste liste, int index, byte kind) {
        this.kind = kind;
        this.looping = looping;
        this.liste = liste;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        byte kind = this.kind;
        int index = this.index;
        PageListeLooping.Liste liste = this.liste;
        PageListeLooping looping = this.looping;
        // Kind 0 calls comptePourListe. Every other kind calls indexerLettres, so 0 is the only
        // special value.
        switch (kind) {
            case 0:
                return PageListeLooping.comptePourListe(looping, liste, index);
            default:
                return PageListeLooping.indexerLettres(looping, liste, index);
        }
    }
}
