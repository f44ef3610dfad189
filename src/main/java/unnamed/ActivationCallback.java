/*
 * Passes a callback value to one of two SuiviActivation static handlers chosen by kind. Kind 0
 * sends it, cast to EtatLicence, to rappelVerification; any other kind sends it, cast to
 * CodeActivation, to rappelCode.
 */
package unnamed;

import com.quavolix.app.licence.CodeActivation;
import com.quavolix.app.licence.EtatLicence;
import com.quavolix.app.licence.SuiviActivation;
import kotlin.jvm.functions.Function1;

public final class ActivationCallback implements Function1 {
    public final byte kind;
    public final SuiviActivation activation;

    public ActivationCallback(SuiviActivation activation, byte kind) {
        this.kind = kind;
        this.activation = activation;
    }

    @Override
    public final Object invoke(Object value) {
        switch(kind) {
            case 0:
                // A value of the other type throws ClassCastException here.
                return SuiviActivation.rappelVerification(this.activation, (EtatLicence)value);
            default:
                return SuiviActivation.rappelCode(this.activation, (CodeActivation)value);
        }
    }
}
