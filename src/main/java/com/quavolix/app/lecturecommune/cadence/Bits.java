/*
 * Reads a byte array bit by bit, most significant bit first, from a starting bit position, and
 * decodes Exp-Golomb integers. The position counts bits and only moves forward.
 */
package com.quavolix.app.lecturecommune.cadence;

import unnamed.ErreurImpossible;

/**
 * Lecteur de bits MSB-first avec le codage Exp-Golomb des paramètres vidéo.
 */
final class Bits {
    private final byte[] data;
    private int pos;

    public Bits(byte[] data, int pos) {
        data.getClass();
        this.data = data;
        this.pos = pos;
    }

    public final void saute(int i) {
        this.pos += i;
    }

    /** Un bit lu comme un drapeau. */
    public final boolean drapeau() {
        return u(1) == 1L;
    }

    /** Un entier signé Exp-Golomb, {@code se(v)}. */
    public final long se() {
        var ue = ue();
        // Odd codes map to positives and even codes to negatives: ue 1→1, 2→-1, 3→2, 4→-2, and
        // 0→0.
        return ue % 2 == 1 ? (ue + 1) / 2 : -(ue / 2);
    }

    /** Un entier non signé Exp-Golomb, {@code ue(v)} ; au plus 31 zéros de préfixe. */
    public final long ue() {
        var zeros = 0;

        while (u(1) == 0) {
            zeros++;

            // Reading stops at 32 leading zeros, which keeps the shift below within the long
            // range.
            if (zeros >= 32) {
                ErreurImpossible.throwIllegalState("Failed requirement.");
                return 0L;
            }
        }

        // A code with n leading zeros is worth 2^n − 1 plus the next n bits: for "00101" the loop
        // eats "001", then u(2) reads "01", giving 3 + 1 = 4.
        return (1L << zeros) - 1 + u(zeros);
    }

    /** Lit {@code n} bits comme un entier non signé, MSB-first. */
    public final long u(int n) {
        var v = 0L;

        for (var i = 0; i < n; i++) {
            // pos >> 3 selects the byte and pos & 7 the bit inside it, so pos 10 reads byte 1
            // shifted right by 5; the caller must stay within the array.
            var bit = (this.data[this.pos >> 3] >> (7 - (this.pos & 7))) & 1;
            v = (v << 1) | bit;
            this.pos++;
        }

        return v;
    }
}
