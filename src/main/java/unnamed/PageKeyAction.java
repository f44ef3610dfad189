/*
 * The steps the phone's accounts and keys page hands to its frame: kind 0 shows the OpenSubtitles
 * test message, any other kind tests the TMDB key in the background.
 */
package unnamed;

import com.quavolix.app.telephone.reglages.PageComptesCles;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PageKeyAction implements Function0<Unit> {
    private final PageComptesCles page;
    private final String texte;
    private final byte kind;

    public PageKeyAction(PageComptesCles page, String texte, byte kind) {
        this.page = page;
        this.texte = texte;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (kind == 0) {
            return PageComptesCles.afficherResultatOpenSubtitles(page, texte);
        }
        return PageComptesCles.testerTmdbEnFond(page, texte);
    }
}
