package unnamed;

import android.os.Build;
import android.view.View;

/** View helpers of the Looping views. */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** Turns off the system's default focus highlight (API 26+), the view drawing its own. */
    public static void retirerContour(View vue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vue.setDefaultFocusHighlightEnabled(false);
        }
    }
}
