/*
 * Captures ten values at construction. Each time it is invoked as a Function0, it hands all of
 * them to LignesCourtesKt.toggleRowChoose and returns that call's result.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import com.quavolix.app.ui.settings.LignesCourtesKt;
import com.quavolix.app.ui.settings.SettingsPage;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class LignesCourtesTask implements Function0 {
    @Override
    public final Object invoke() {
        View anchor = this.anchorView;
        Boolean enabled = this.enabled;
        return LignesCourtesKt.toggleRowChoose(holder, callback, flag, action, settingsPage, title, subtitle, container, anchor, enabled);
    }

    public final FrameLayout container;
    public final View anchorView;
    public final ContextHolder holder;
    public final boolean flag;
    public final Function0 callback;
    public final Function1 action;
    public final SettingsPage settingsPage;
    public final String subtitle;
    public final String title;
    public final Boolean enabled;

    /**
     * Parameter order here equals the argument order of toggleRowChoose.
     */
    public LignesCourtesTask(ContextHolder holder, Function0 callback, boolean flag, Function1 action, SettingsPage settingsPage, String title, String subtitle, FrameLayout container, View anchorView, Boolean enabled) {
        this.holder = holder;
        this.callback = callback;
        this.flag = flag;
        this.action = action;
        this.settingsPage = settingsPage;
        this.title = title;
        this.subtitle = subtitle;
        this.container = container;
        this.anchorView = anchorView;
        this.enabled = enabled;
    }
}
