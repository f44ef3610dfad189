/*
 * Binds an EtapesEnvoi to one of two of its steps run by invoke. Mode 0 calls noterRepriseEtape
 * and any other mode calls arreterTelephoneEtape, and the step's result is returned unchanged.
 */
package com.quavolix.app.cast;

import kotlin.jvm.functions.Function0;

public final class EtapeEnvoiAction implements Function0 {
    public final byte mode;

    public final CastEnvoi.EtapesEnvoi envoi;

    public EtapeEnvoiAction(CastEnvoi.EtapesEnvoi receiver0, byte mode0) {
        mode = mode0;
        envoi = receiver0;
    }

    @Override
    public Object invoke() {
        switch (mode) {
            case 0:
                return envoi.noterRepriseEtape();
            default:
                return envoi.arreterTelephoneEtape();
        }
    }
}
