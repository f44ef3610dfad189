/*
 * A window of time in milliseconds, both ends included.
 */
package unnamed;

public final class TimeWindow {
    public final long debut;
    public final long fin;

    public TimeWindow(long debut, long fin) {
        this.debut = debut;
        this.fin = fin;
    }
}
