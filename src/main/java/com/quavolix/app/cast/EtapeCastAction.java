/*
 * Wraps one CastEnvoi step as an Function0. Mode 0 runs EtapesEnvoi.versionPasseEtape and any other mode
 * runs EtapesZapping.versionPasseZapping, casting etape to the matching type, so a mismatched pair
 * throws ClassCastException.
 */
package com.quavolix.app.cast;

import kotlin.jvm.functions.Function0;

public final class EtapeCastAction implements Function0 {
    public final byte mode;

    public final CastEnvoi envoi;
    public final Object etape;

    public EtapeCastAction(CastEnvoi receiver0, Object etape0, byte mode0) {
        mode = mode0;
        envoi = receiver0;
        etape = etape0;
    }

    @Override
    public Object invoke() {
        switch (mode) {
            case 0:
                return ((CastEnvoi.EtapesEnvoi) etape).versionPasseEtape();
            default:
                return ((CastEnvoi.EtapesZapping) etape).versionPasseZapping();
        }
    }
}
