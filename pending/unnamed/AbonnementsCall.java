/*
 * Defers one of two PageAbonnements calls as a Function0. The constructor captures the page, a
 * target, an extra value, four inputs and a status view, and invoke later picks the call by kind.
 * Kind 0 calls performConnect with the inputs cast to a ConnectionType and strings. Any other kind
 * calls submitForm with a ProviderEntry, a BoolBox and four EditText fields. The status view is
 * passed to either call unchanged.
 */
package unnamed;

import android.widget.EditText;
import android.widget.TextView;

import com.quavolix.app.connection.ConnectionType;
import com.quavolix.app.data.ProfileStore;
import com.quavolix.app.telephone.reglages.PageAbonnements;

import java.io.Serializable;
import kotlin.jvm.functions.Function0;

public final class AbonnementsCall implements Function0 {

    public final byte kind;

    public final PageAbonnements page;

    /**
     * Typed loosely because its real type depends on kind; invoke casts it, so a value that does
     * not match its kind fails with ClassCastException only when the action runs.
     */
    public final Object target;

    public final Serializable extra;

    public final Object firstInput;

    public final Object secondInput;

    public final Object thirdInput;

    public final Object fourthInput;

    public final TextView statusView;

    public AbonnementsCall(PageAbonnements pageAbonnements, Object target, Serializable extra, Object firstInput, Object secondInput, Object thirdInput, Object fourthInput, TextView statusView, byte kind) {
        this.kind = kind;
        this.page = pageAbonnements;
        this.target = target;
        this.extra = extra;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.statusView = statusView;
    }

    @Override
    public final Object invoke() {
        Object result;
        byte kind = this.kind;
        TextView statusView = this.statusView;
        Object fourthInput = this.fourthInput;
        Object thirdInput = this.thirdInput;
        Object secondInput = this.secondInput;
        Object firstInput = this.firstInput;
        Serializable extra = this.extra;
        Object target = this.target;
        // Only kind 0 is singled out; every other byte value falls through to submitForm.
        switch (kind) {
            case 0:
                result = PageAbonnements.performConnect((PageAbonnements) this.page, (ConnectionType) target, (String) extra, (String) firstInput, (String) secondInput, (String) thirdInput, (String) fourthInput, statusView);
                break;
            default:
                result = PageAbonnements.submitForm((PageAbonnements) this.page, (ProfileStore.ProviderEntry) target, (BoolBox) extra, (EditText) firstInput, (EditText) secondInput, (EditText) thirdInput, (EditText) fourthInput, statusView);
                break;
        }
        return result;
    }
}
