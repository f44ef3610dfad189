/*
 * Runs one of two NavigationKt callbacks as a Runnable. The constructor fixes a byte id, and each
 * run switches on it and passes the stored FrameLayout and MainActivity to the chosen callback.
 */
package unnamed;

import android.widget.FrameLayout;

import com.quavolix.app.MainActivity;
import com.quavolix.app.hote.NavigationKt;

// The argument order of the constructor selects which navigation callback runs.
public final class FrameLayoutRunnable implements Runnable {
    public final byte id;
    public final FrameLayout frameLayout;
    public final MainActivity mainActivity;

    /**
     * The layout-first order gives id 0, so run calls layoutLambda0.
     */
    public FrameLayoutRunnable(FrameLayout frameLayout, MainActivity mainActivity) {
        this.id = 0;
        this.frameLayout = frameLayout;
        this.mainActivity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte b = this.id;
        FrameLayout frameLayout = this.frameLayout;
        MainActivity mainActivity = this.mainActivity;
        switch (b) {
            case 0:
                NavigationKt.layoutLambda0(frameLayout, mainActivity);
                return;
            default:
                NavigationKt.layoutLambda1(frameLayout, mainActivity);
                return;
        }
    }

    /**
     * The activity-first order gives id 1, which is the only way to reach layoutLambda1.
     */
    public FrameLayoutRunnable(MainActivity mainActivity, FrameLayout frameLayout) {
        this.id = 1;
        this.mainActivity = mainActivity;
        this.frameLayout = frameLayout;
    }
}
