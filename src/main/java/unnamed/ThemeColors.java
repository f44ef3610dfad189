/*
 * Stateless helpers. concat and append turn each part into text in array order, formatDate formats
 * through the DateFormat passed in, and each linearLayout call builds a new LinearLayout, the
 * three-argument one reusing the two-argument one before setting gravity.
 */
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.Date;

import kotlin.collections.ArraysKt;

/** Text building (concatenation in the order given, dates) and the plain row layout of the screens. */
public final class ThemeColors {
    private ThemeColors() {
    }

    public static String concat(Object... parts) {
        // An empty separator, prefix and postfix with limit -1 join every part with nothing
        // between: concat("a", 1, null) gives "a1null".
        return ArraysKt.joinToString(parts, "", "", "", -1, "...", null);
    }

    public static StringBuilder append(StringBuilder builder, Object... parts) {
        for (Object part : parts) builder.append(part);
        return builder;
    }

    public static String formatDate(long millis, DateFormat format) {
        // The result follows the time zone and locale set on the format passed in, not those of
        // the device at call time.
        return format.format(new Date(millis));
    }

    public static LinearLayout linearLayout(Context context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    public static LinearLayout linearLayout(Context context, int orientation, int gravity) {
        LinearLayout layout = linearLayout(context, orientation);
        layout.setGravity(gravity);
        return layout;
    }
}
