/*
 * Defers one of two update steps to a Runnable, selected by which constructor built it. Kind 0
 * runs an update check on an Activity through UpdateCoordinator. Kind 1 clears a shared
 * AtomicBoolean and reports both flags to an UpdateHolder's delegate. The subject and extra fields
 * are typed Object and cast back in run, so each constructor fixes which casts are valid.
 */
package unnamed;

import android.app.Activity;

import com.quavolix.app.update.UpdateCoordinator;

import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function2;

public final class UpdateRunnable implements Runnable {
    public final byte kind;
    public final Object subject;
    public final boolean firstFlag;
    public final Object extra;
    public final boolean secondFlag;

    /**
     * Holder-first argument order sets kind 1; extra must stay an AtomicBoolean for the cast in
     * run.
     */
    public UpdateRunnable(UpdateHolder subject, AtomicBoolean extra, boolean firstFlag, boolean secondFlag) {
        this.kind = 1;
        this.subject = subject;
        this.extra = extra;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    /**
     * Activity-first argument order sets kind 0, pairing the Activity with a Function2.
     */
    public UpdateRunnable(Activity subject, boolean firstFlag, Function2 extra, boolean secondFlag) {
        this.kind = 0;
        this.subject = subject;
        this.firstFlag = firstFlag;
        this.extra = extra;
        this.secondFlag = secondFlag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                UpdateCoordinator.runCheck((Activity) this.subject, this.firstFlag, (Function2) this.extra, this.secondFlag);
                return;
            default:
                UpdateHolder updateHolder = (UpdateHolder) this.subject;
                ((AtomicBoolean) this.extra).set(false);
                updateHolder.delegate.onUpdate(this.firstFlag, this.secondFlag);
                return;
        }
    }
}
