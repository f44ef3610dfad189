/*
 * Passes any failure exception to CastEnvoi.handleFailure, together with the CastEnvoi held since
 * construction.
 */
package unnamed;

import com.quavolix.app.cast.CastEnvoi;

public final class FailureForwarder implements FailureListener, ErrorHandler {
    public final CastEnvoi envoy;

    public FailureForwarder(CastEnvoi castEnvoi) {
        this.envoy = castEnvoi;
    }

    @Override
    public void onFailure(Exception exc) {
        CastEnvoi.handleFailure(this.envoy, exc);
    }
}
