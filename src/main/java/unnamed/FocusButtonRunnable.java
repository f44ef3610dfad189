/*
 * Posted on a series page button: gives it focus through SeriesEpisodesKt.focusButtonIfActive,
 * which does nothing once the page is released.
 */
package unnamed;

import android.widget.Button;

import com.quavolix.app.ui.series.SeriesEpisodesKt;
import com.quavolix.app.ui.series.SeriesPage;

public final class FocusButtonRunnable implements Runnable {
    public final byte id;
    public final SeriesPage page;
    public final Button button;

    public FocusButtonRunnable(SeriesPage page, Button button, byte id) {
        this.id = id;
        this.page = page;
        this.button = button;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SeriesEpisodesKt.focusButtonIfActive(this.page, this.button);
    }
}
