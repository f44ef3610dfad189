/*
 * Packages the arguments for one settings line into a single Function1 whose invoke forwards
 * them, together with an Integer argument, to a LignesCourtesKt handler. The two constructors fill
 * the same fields with different object types and set kind. Invoke uses kind to pick the handler
 * and to cast the shared fields back to their real types.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavolix.app.ui.settings.LignesCourtesKt;
import com.quavolix.app.ui.settings.SettingsPage;

import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class SettingsLineLambda implements Function1 {
    /**
     * 0 means a toggle line built by the Boolean constructor; 1 means a choice line built by the
     * List constructor.
     */
    public final byte kind;
    /**
     * Holds the List for kind 1 or the FrameLayout for kind 0, and invoke casts it according to
     * kind.
     */
    public final Object container;
    /**
     * Holds the TextView for kind 1 or the Boolean for kind 0.
     */
    public final Object value;
    public final Function1 transform;
    public final Object anchor;
    public final String subtitle;
    public final String title;
    public final ContextHolder source;
    public final Function0 provider;
    public final SettingsPage page;

    public SettingsLineLambda(List list, Object obj, Function0 clickAction, ContextHolder contextHolder,
            Function1 actionCallback, SettingsPage settingsPage, String str, String str2,
            TextView textView) {
        this.kind = (byte) 1;
        this.page = settingsPage;
        this.source = contextHolder;
        this.title = str;
        this.subtitle = str2;
        this.container = list;
        this.anchor = obj;
        this.provider = clickAction;
        this.transform = actionCallback;
        this.value = textView;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Object obj2 = this.value;
        Object obj3 = this.container;
        switch (i) {
            case 0:
                // The argument must be an Integer: null fails on unboxing and any other type fails
                // on the cast.
                int intValue = ((Integer) obj).intValue();
                return LignesCourtesKt.handleToggleLine(this.transform, this.provider,
                        this.page, this.source,
                        this.title, this.subtitle,
                        (FrameLayout) obj3, (View) this.anchor,
                        (Boolean) obj2, intValue);
            // Reached for kind 1, the only other value the constructors set; this handler takes
            // the same fields in a different order.
            default:
                int intValue2 = ((Integer) obj).intValue();
                return LignesCourtesKt.handleChoiceLine(this.page, this.source,
                        this.title, this.subtitle,
                        (List) obj3, this.anchor, this.provider,
                        this.transform, (TextView) obj2, intValue2);
        }
    }

    public SettingsLineLambda(Boolean bool, Function0 clickAction, ContextHolder contextHolder,
            Function1 actionCallback, SettingsPage settingsPage, String str, String str2,
            FrameLayout frameLayout, View view) {
        this.kind = (byte) 0;
        this.transform = actionCallback;
        this.provider = clickAction;
        this.page = settingsPage;
        this.source = contextHolder;
        this.title = str;
        this.subtitle = str2;
        this.container = frameLayout;
        this.anchor = view;
        this.value = bool;
    }
}
