/*
 * Downmixes one 6- or 8-channel float frame to stereo. Channels 0 and 1 go to left and right at
 * full level, while channel 2 and the pairs 4/5 and 6/7 are added at 0.7071. Each output is
 * clamped to the range −1 to 1.
 */
package com.quavolix.app.equalizer;

import unnamed.MathUtils;

public final class MelangeStereo {
    public static final MelangeStereo INSTANCE = new MelangeStereo();
    private static final float MOITIE = 0.70710677f;
    private MelangeStereo() {}

    public final void melanger(float[] frame, float[] out) {
        float centre = frame[2] * MOITIE;
        float left = frame[0] + centre + (frame[4] * MOITIE);
        float right = centre + frame[1] + (frame[5] * MOITIE);
        if (frame.length >= 8) {
            left += frame[6] * MOITIE;
            right += frame[7] * MOITIE;
        }
        out[0] = MathUtils.clamp(left, -1.0f, 1.0f);
        out[1] = MathUtils.clamp(right, -1.0f, 1.0f);
    }

    public final boolean saitMelanger(int canaux) {
        return canaux == 6 || canaux == 8;
    }

    /**
     * The value is scaled by 32767 and truncated toward zero, so 0.5 becomes 16383.
     */
    public final short versCourt(float v) {
        return (short) MathUtils.clamp((int) (v * 32767.0f), -32768, 32767);
    }
}
