/*
 * Where the home status row reads its state: the runnable is handed to the host's work thread.
 */
package unnamed;

import com.quavolix.app.MainActivity;
import com.quavolix.app.hote.BarreEtatHoteKt;

import kotlin.jvm.functions.Function1;

public final class ActivityAction implements Function1 {
    public final MainActivity activity;
    public final byte kind;

    public ActivityAction(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object travail) {
        return BarreEtatHoteKt.executerTravail(activity, (Runnable) travail);
    }
}
