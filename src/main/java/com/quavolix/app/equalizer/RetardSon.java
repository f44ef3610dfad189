/*
 * Converts durations into byte counts that are whole audio frames.
 */
package com.quavolix.app.equalizer;

import unnamed.MathUtils;

public final class RetardSon {
    public static final RetardSon INSTANCE = new RetardSon();
    private RetardSon() {}

    /**
     * durationMs is clamped to the range 0 to maxBytes and then rounded down to a whole frame; for
     * example, 1001 with 4-byte frames and a maximum of 2000 gives 1000.
     */
    public final int arrondir(int durationMs, int frameBytes, int maxBytes) {
        return (MathUtils.clamp(durationMs, 0, maxBytes) / (frameBytes < 1 ? 1 : frameBytes)) * (frameBytes < 1 ? 1 : frameBytes);
    }

    public final int octetsDeSilence(int retardMs, int sampleRate, int bytesParFrame) {
        if (retardMs <= 0 || sampleRate <= 0 || bytesParFrame <= 0) return 0;
        // The arithmetic is done in long to avoid overflow, and results above Integer.MAX_VALUE
        // are capped.
        long octets = ((long) retardMs * sampleRate / 1000L) * bytesParFrame;
        long max = Integer.MAX_VALUE;
        return (int) (octets > max ? max : octets);
    }
}
