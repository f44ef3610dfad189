/*
 * Binds an EtapesZapping to one of two of its steps run by invoke. Mode 0 calls
 * fermerFluxTeleEtape and every other mode calls noterFermetureEtape, and the result is returned
 * as is.
 */
package com.quavolix.app.cast;

import kotlin.jvm.functions.Function0;

public final class EtapeZappingAction implements Function0 {
    public final byte mode;

    public final CastEnvoi.EtapesZapping envoi;

    public EtapeZappingAction(CastEnvoi.EtapesZapping receiver0, byte mode0) {
        mode = mode0;
        envoi = receiver0;
    }

    @Override
    public Object invoke() {
        switch (mode) {
            case 0:
                return envoi.fermerFluxTeleEtape();
            default:
                return envoi.noterFermetureEtape();
        }
    }
}
