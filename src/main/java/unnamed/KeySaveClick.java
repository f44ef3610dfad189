/*
 * Saves the key typed in the phone's key entry: kind 6 the OpenSubtitles key, any other kind the
 * TMDB key.
 */
package unnamed;

import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.telephone.reglages.PageComptesCles;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class KeySaveClick implements Function1<String, Unit> {
    private final Object reglages;
    private final PageComptesCles page;
    private final byte kind;

    public KeySaveClick(Object reglages, PageComptesCles page, byte kind) {
        this.reglages = reglages;
        this.page = page;
        this.kind = kind;
    }

    @Override
    public Unit invoke(String cle) {
        if (kind == 6) {
            return PageComptesCles.enregistrerCleOpenSubtitles((OpenSubtitlesSettings) reglages, page, cle);
        }
        return PageComptesCles.enregistrerCleTmdb((SettingsStore) reglages, page, cle);
    }
}
