/*
 * Estimates rise and set times, in epoch milliseconds, for the day that contains time at the given
 * latitude and longitude. Results go into the instance fields instead of being returned, so each
 * call overwrites the previous values. The steps derive a day count, an angle series, a transit
 * fraction m and a declination d, then compare the cosine of an hour angle with plus and minus
 * one.
 */
package unnamed;

public final class SunTimeCalculator {
    public static SunTimeCalculator shared = null;
    /**
     * Both times are epoch milliseconds, or -1 when no crossing exists that day.
     */
    public long riseTime;
    public long setTime;
    public boolean polarDay;

    // Approximates the solar transit and hour angle for the day of the given time; both times are -1
    // when the sun stays on one side of the horizon all day.
    public final void computeSunTimes(long time, double lat, double lon) {
        // Days elapsed since a fixed reference instant, as a float; the same instant is added back
        // when the times are built.
        float num = (time - 946728000000L) / 86400000.0f;
        float progress = 0.01720197f * num + 6.24006f;
        double rad = Math.sin(progress) * 0.03341960161924362 + progress;
        rad = Math.sin(2.0f * progress) * 0.00034906598739326 + rad;
        rad = Math.sin(progress * 3.0f) * 5.236000106378924e-06 + rad + 1.796593063 + Math.PI;
        double lonArc = -lon / 360.0;
        // Rounds to the nearest whole day, adjusted for longitude, so the result belongs to the
        // day containing time.
        double jstar = Math.round(num - 0.0009f - lonArc) + 0.0009f + lonArc;
        double m = Math.sin(progress) * 0.0053 + jstar;
        m = Math.sin(2.0 * rad) * -0.0069 + m;
        double d = Math.asin(Math.sin(0.4092797040939331) * Math.sin(rad));
        double latRad = 0.01745329238474369 * lat;
        // Out-of-range values, at or beyond plus or minus one, mean acos has no solution, which
        // the branches below handle before acos is called.
        double cosVal = (Math.sin(-0.10471975803375244) - Math.sin(d) * Math.sin(latRad)) / (Math.cos(d) * Math.cos(latRad));
        if (cosVal >= 1) {
            polarDay = true;
            riseTime = -1;
            setTime = -1;
        } else if (cosVal <= -1) {
            polarDay = false;
            riseTime = -1;
            setTime = -1;
        } else {
            // Half the time above the threshold as a fraction of a day; it is added to and
            // subtracted from m to give the two times.
            double hour = (float) (Math.acos(cosVal) / (2 * Math.PI));
            riseTime = Math.round((m - hour) * 86400000.0) + 946728000000L;
            setTime = Math.round((m + hour) * 86400000.0) + 946728000000L;
            // polarDay is false only when time lies strictly after riseTime and before setTime; at
            // either end point it is true.
            if (riseTime < time && setTime > time) {
                polarDay = false;
            } else {
                polarDay = true;
            }
        }
    }
}
