/*
 * Gives the reported position and buffer. A non-negative fixed value always wins. Otherwise the
 * result is the base plus the clamped raw residual, or the base plus HorlogeLofa's healthy buffer
 * computed from the clamped image and sound reserves.
 */
package com.quavolix.app.lofareplay;

public final class PositionLofa {

    public static final PositionLofa INSTANCE = new PositionLofa();

    private PositionLofa() {
    }

    public final long position(long base, long residuBrutMs, long fixeMs) {
        return fixeMs >= 0 ? fixeMs : base + (residuBrutMs < 0L ? 0L : residuBrutMs);
    }

    public final long tampon(long base, long brutImageMs, long brutSonMs, long fixeMs) {
        return fixeMs >= 0 ? fixeMs : HorlogeLofa.Companion.tamponSain(brutImageMs < 0L ? 0L : brutImageMs, brutSonMs < 0L ? 0L : brutSonMs) + base;
    }
}
