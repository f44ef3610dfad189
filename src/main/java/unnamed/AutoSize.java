/*
 * Turns on uniform auto-sizing of a text view's text (API 26 and later).
 */
package unnamed;

import android.widget.TextView;

import androidx.annotation.RequiresApi;

public final class AutoSize {
    private AutoSize() {
    }

    @RequiresApi(26)
    public static void appliquer(TextView vue, int tailleMin, int tailleMax, int pas, int unite) {
        vue.setAutoSizeTextTypeUniformWithConfiguration(tailleMin, tailleMax, pas, unite);
    }
}
