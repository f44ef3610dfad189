/*
 * Builds a chain of biquad filters with one filter per equalizer band whose gain is not zero. The
 * first band gets a low shelf, the last a high shelf, and the bands in between a peaking filter
 * with Q 1. process takes interleaved samples one at a time and moves the channel index on after
 * each sample, so every channel keeps its own filter state. When any band is boosted, a soft
 * limiter follows the chain. resetChannel puts the index back on channel 0.
 */
package com.quavolix.app.equalizer;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArrayUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EqualizerFilterBank {
    /**
     * Channel index of the next sample; it wraps at channels.
     */
    private int channel;
    private final int channels;
    private final List<Biquad> filters;
    private final boolean limiter;

    /**
     * Each filter runs in transposed direct form II, with its coefficients already divided by a0
     * and two state values per channel.
     */
    public final static class Biquad {
        public static final Companion Companion = new Companion(null);
        private final double a1;
        private final double a2;
        private final double b0;
        private final double b1;
        private final double b2;
        private final double[] z1;
        private final double[] z2;

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultArgsMarker) {
                this();
            }

            /**
             * Dividing every coefficient by a0 lets the difference equation assume a0 equals 1, so
             * a0 itself is not stored.
             */
            private Biquad make(double b0, double b1, double b2, double a0, double a1, double a2, int channels) {
                return new Biquad(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0, channels);
            }

            /**
             * The frequency is capped at 0.45 of the rate, below Nyquist, before it becomes
             * radians per sample. For example, at rate 8000 a request for 16000 Hz becomes 3600
             * Hz, giving an omega of about 2.83.
             */
            private final double omega(double rate, double frequency) {
                double max = rate * 0.45d;
                return ((frequency > max ? max : frequency) * 6.283185307179586d) / rate;
            }

            public final Biquad highShelf(double rate, double centerHz, double gainDb, int channels) {
                // A is 10 to the power gain/40, the square root of the linear gain; for example,
                // +6 dB gives an A of about 1.41.
                double A = Math.pow(10.0d, gainDb / 40.0d);
                double omega = omega(rate, centerHz);
                double alpha = Math.sin(omega) / 2.0;
                double cos = Math.cos(omega);
                // The sqrt(2) factor sets one fixed shelf slope, since these methods take no slope
                // parameter.
                double two_sqrt_a_alpha = Math.sqrt(A) * 2.0d * (Math.sqrt(2.0) * alpha);
                double ap1 = A + 1.0d;
                double am1 = A - 1.0d;
                double am1Cos = am1 * cos;
                double ap1Cos = cos * ap1;
                return make((ap1 + am1Cos + two_sqrt_a_alpha) * A, (am1 + ap1Cos) * (-2.0d * A), (ap1 + am1Cos - two_sqrt_a_alpha) * A, ap1 - am1Cos + two_sqrt_a_alpha, (am1 - ap1Cos) * 2.0d, ap1 - am1Cos - two_sqrt_a_alpha, channels);
            }

            public final Biquad lowShelf(double rate, double centerHz, double gainDb, int channels) {
                double A = Math.pow(10.0d, gainDb / 40.0d);
                double omega = omega(rate, centerHz);
                double alpha = Math.sin(omega) / 2.0;
                double cos = Math.cos(omega);
                double two_sqrt_a_alpha = Math.sqrt(A) * 2.0d * (Math.sqrt(2.0) * alpha);
                double ap1 = A + 1.0d;
                double am1 = A - 1.0d;
                double am1Cos = am1 * cos;
                double ap1Cos = cos * ap1;
                return make((ap1 - am1Cos + two_sqrt_a_alpha) * A, (am1 - ap1Cos) * (2.0d * A), (ap1 - am1Cos - two_sqrt_a_alpha) * A, ap1 + am1Cos + two_sqrt_a_alpha, (am1 + ap1Cos) * -2.0d, ap1 + am1Cos - two_sqrt_a_alpha, channels);
            }

            public final Biquad peaking(double rate, double centerHz, double q, double gainDb, int channels) {
                double A = Math.pow(10.0d, gainDb / 40.0d);
                double omega = omega(rate, centerHz);
                // The bandwidth term shrinks as q grows, which narrows the peak.
                double alpha = Math.sin(omega) / (2.0 * q);
                return make(1.0d + (alpha * A), (-2.0d) * Math.cos(omega), 1.0d - (alpha * A), 1.0d + (alpha / A), (-2.0d) * Math.cos(omega), 1.0d - (alpha / A), channels);
            }
        }

        public Biquad(double b0, double b1, double b2, double a1, double a2, int channels) {
            this.b0 = b0;
            this.b1 = b1;
            this.b2 = b2;
            this.a1 = a1;
            this.a2 = a2;
            // A channel count below 1 is treated as 1, so the state arrays are never empty.
            int channels2 = channels < 1 ? 1 : channels;
            this.z1 = new double[channels2];
            this.z2 = new double[channels < 1 ? 1 : channels];
        }

        /**
         * ch must be smaller than the channel count the filter was built with.
         */
        public final double process(double x, int ch) {
            double yh = (this.b0 * x) + this.z1[ch];
            this.z1[ch] = ((this.b1 * x) - (this.a1 * yh)) + this.z2[ch];
            this.z2[ch] = (this.b2 * x) - (this.a2 * yh);
            return yh;
        }
    }

    public EqualizerFilterBank(int rate, final int channels, List<Integer> gainsDb) {
        // Rates below 8000 are raised to 8000 for designing the coefficients.
        double sampleRate = rate < 8000 ? 8000.0d : rate;
        this.channels = channels;
        // The gains are indexed in step with BANDS.
        List<Integer> normalizedGains = EqualizerPresets.INSTANCE.normalize(gainsDb);
        ArrayList<Biquad> filterList = new ArrayList<>();
        int index = 0;
        for (EqualizerPresets.Band band : EqualizerPresets.INSTANCE.getBANDS()) {
            int currentIndex = index + 1;
            if (index < 0) {
                ArrayUtils.throwIndexOverflow();
                throw null;
            }
            EqualizerPresets.Band band2 = band;
            double gainDb = normalizedGains.get(index).intValue();
            // A band with zero gain adds no filter, so when every band is zero the bank is
            // neutral.
            if (gainDb != 0.0d) {
                // The shelf corners are moved outward: the low shelf sits at twice the first
                // band's frequency and the high shelf at half the last band's. For example, a 60
                // Hz first band puts its corner at 120 Hz.
                filterList.add(index == 0 ? Biquad.Companion.lowShelf(sampleRate, band2.getFrequencyHz() * 2.0d, gainDb, this.channels) : index == ArrayUtils.lastIndex(EqualizerPresets.INSTANCE.getBANDS()) ? Biquad.Companion.highShelf(sampleRate, band2.getFrequencyHz() / 2.0d, gainDb, this.channels) : Biquad.Companion.peaking(sampleRate, band2.getFrequencyHz(), 1.0d, gainDb, this.channels));
            }
            index = currentIndex;
        }
        this.filters = filterList;
        // The limiter is only needed when at least one band is boosted.
        boolean boosted = false;
        for (Integer gain : normalizedGains) {
            if (gain.intValue() > 0) {
                boosted = true;
                break;
            }
        }
        this.limiter = boosted;
    }
    /**
     * Magnitudes up to 0.75 pass through unchanged. Above that, tanh squeezes the excess so the
     * magnitude approaches 1.0 but never passes it. For example, 1.0 becomes 0.75 + 0.25 ×
     * tanh(1), about 0.94, and 2.0 becomes nearly 1.0.
     */
    private final double limit(double s) {
        double a2 = Math.abs(s);
        if (a2 <= 0.75d) {
            return s;
        }
        double sign = Math.signum(s);
        double over = (a2 - 0.75d) / 0.25d;
        return sign * (0.75d + (0.25d * Math.tanh(over)));
    }

    public final boolean isNeutral() {
        return this.filters.isEmpty();
    }

    public final double process(double s) {
        double yn = s;
        for (Biquad f : this.filters) {
            yn = f.process(yn, this.channel);
        }
        if (this.limiter) {
            yn = limit(yn);
        }
        // channels must be at least 1 here, because the modulo divides by it.
        this.channel = (this.channel + 1) % this.channels;
        // A NaN or infinite result fails this test, so the input sample is returned instead.
        return Math.abs(yn) <= Double.MAX_VALUE ? yn : s;
    }

    public final void resetChannel() {
        this.channel = 0;
    }
}
