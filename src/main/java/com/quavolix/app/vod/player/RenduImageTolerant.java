/*
 * Video renderer that overrides the drop decision for output buffers. RegleLoopingAlternatif
 * classifies each buffer from its timestamp, the decode-only flag and retardMaxUs. A late frame
 * may be kept and reported through the callback. Only the COMME_MEDIA3 case falls back to the base
 * renderer's decision, which also uses the current time.
 */
package com.quavolix.app.vod.player;

import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import kotlin.jvm.functions.Function1;
import unnamed.ErreurImpossible;

/**
 * Rendu vidéo tolérant : selon RegleLoopingAlternatif, une image en retard est affichée quand
 * même, jetée, ou laissée à la décision du rendu de base.
 */
public final class RenduImageTolerant extends MediaCodecVideoRenderer {
    private final long retardMaxUs;

    /** Prévenu quand une image en retard, mais rattrapée, est affichée. */
    private final Function1 surAfficheeEnRetard;

    public RenduImageTolerant(MediaCodecVideoRenderer.Builder contexte, long retardMaxUs, Function1 surAfficheeEnRetard) {
        super(contexte);
        this.retardMaxUs = retardMaxUs;
        this.surAfficheeEnRetard = surAfficheeEnRetard;
    }

    @Override public boolean shouldDropOutputBuffer(long idbUs, long maintenantUs, boolean seulDecodage) {
        switch (RegleLoopingAlternatif.INSTANCE.rendu(idbUs, seulDecodage, retardMaxUs)) {
            case JETEE: return true;
            case AFFICHEE_EN_RETARD:
                if (RegleLoopingAlternatif.INSTANCE.rattrapee(idbUs, retardMaxUs)) {
                    // The callback gets the late buffer's timestamp, and only when rattrapee also
                    // holds for it.
                    surAfficheeEnRetard.invoke(idbUs);
                }
                // A late frame is kept whether or not it was reported: false means this override
                // does not ask for a drop.
                return false;
            case COMME_MEDIA3: return super.shouldDropOutputBuffer(idbUs, maintenantUs, seulDecodage);
            default:
                // Covers any value the cases above don't list.
                ErreurImpossible.throwNoBranch();
                return false;
        }
    }
}
