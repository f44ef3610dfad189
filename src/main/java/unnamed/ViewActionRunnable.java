/*
 * Posted runnable that shows a view again once the hiding pass has gone through its message queue.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.tv.TvPageGuidePanneauKt;

public final class ViewActionRunnable implements Runnable {
    public final View view;
    public final byte kind;

    public ViewActionRunnable(View view, byte kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        TvPageGuidePanneauKt.rendreVisible(view);
    }
}
