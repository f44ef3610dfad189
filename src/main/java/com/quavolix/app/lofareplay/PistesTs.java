/*
 * Follows the last video and audio presentation timestamps (PTS) in an MPEG transport stream so
 * the gap between image and sound can be reported. alimenter passes raw bytes to an AlignementTs,
 * which hands whole packets back through alimenterRef to noter. noter writes volatile fields that
 * ecartImageSonMs reads, so feeding and reading may happen on different threads. Each field stays
 * -1 until the first timed PES header of its kind arrives.
 */
package com.quavolix.app.lofareplay;

import unnamed.FluxWrapper;
import kotlin.Unit;

public final class PistesTs {

    private final AlignementTs deroulement = new AlignementTs();

    private volatile long finImage = -1;

    private volatile long finSon = -1;

    // Relève le PTS d'un paquet TS de 188 octets qui ouvre un en-tête PES
    private final void noter(byte[] paquet) {
        // Only packets with the payload-unit-start bit set can begin a PES header, so all other
        // packets are skipped.
        if ((paquet[1] & 0x40) == 0) {
            return;
        }
        int o = 4;
        // In the adaptation_field_control bits, bit 0 means a payload is present. Values 2 and 3
        // add an adaptation field, whose length byte at offset 4 is skipped together with the
        // field itself.
        int controle = (paquet[3] >> 4) & 3;
        if ((controle & 1) == 0) {
            return;
        }
        if (controle >= 2) {
            o = (paquet[4] & 0xff) + 5;
        }
        // The PES start code 00 00 01 is required, and the header must fit in the packet up to the
        // last PTS byte.
        if (o + 14 > 188 || paquet[o] != 0 || paquet[o + 1] != 0 || paquet[o + 2] != 1) {
            return;
        }
        // The high bit of the PTS_DTS flags says whether a PTS is present at all.
        if ((paquet[o + 7] & 0x80) == 0) {
            return;
        }
        // Rebuilds the 33-bit PTS from five bytes and drops the marker bits between its parts.
        long horloge = ((paquet[o + 9] & 0xeL) << 29) | ((paquet[o + 10] & 0xffL) << 22) | ((paquet[o + 11] & 0xfeL) << 14) | ((paquet[o + 12] & 0xffL) << 7) | ((paquet[o + 13] & 0xffL) >> 1);
        int sid = paquet[o + 3] & 0xff;
        // Stream ids 0xE0–0xEF are video and 0xC0–0xDF are audio; any other stream leaves both
        // fields unchanged.
        if (224 <= sid && sid < 240) {
            this.finImage = horloge;
            return;
        }
        if (192 <= sid && sid < 224) {
            this.finSon = horloge;
        }
    }

    public final void alimenter(byte[] donnees, int debut, int longueur) {
        this.deroulement.alimenter(donnees, debut, longueur, new FluxWrapper(this, (byte) 24));
    }

    // Écart image/son en ms, PTS à 90 kHz ramenés dans ±2^32 (bouclage sur 33 bits)
    public final Long ecartImageSonMs() {
        long l = this.finImage;
        long s = this.finSon;
        if (l < 0 || s < 0) {
            return null;
        }
        // 8589934592 is 2^33, the range of the PTS. Example: image 900 and sound 2^33−900 give d =
        // 1800−2^33, which is at most −2^32, so d becomes 1800 and the result is 20 ms.
        long d = (l - s) % 8589934592L;
        if (d > 4294967296L) {
            d -= 8589934592L;
        }
        if (d <= -4294967296L) {
            d += 8589934592L;
        }
        // Dividing by 90 ticks per millisecond truncates toward zero.
        return Long.valueOf(d / 90);
    }

    public static Unit alimenterRef(PistesTs tmp0, byte[] byteArray) {
        return alimenterPaquet(tmp0, byteArray);
    }

    private static final Unit alimenterPaquet(PistesTs pistes, byte[] paquet) {
        pistes.noter(paquet);
        return Unit.INSTANCE;
    }
}
