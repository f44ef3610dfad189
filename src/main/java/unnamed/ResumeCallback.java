/*
 * The default summary of a settings section: the section's fixed subtitle, whatever the page.
 */
package unnamed;

import com.quavolix.app.ui.settings.Rubrique;
import com.quavolix.app.ui.settings.SettingsPage;

import kotlin.jvm.functions.Function1;

public final class ResumeCallback implements Function1 {
    public final byte id;
    public final String subtitle;

    public ResumeCallback(String subtitle, byte id) {
        this.id = id;
        this.subtitle = subtitle;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object page) {
        return Rubrique.resumeFixe((SettingsPage) page, this.subtitle);
    }
}
