/*
 * Detects an MPEG-TS stream from a sample of bytes.
 */
package com.quavolix.app.lofareplay;

public final class CacheReplayTsKt {

    // Reconnaît un flux MPEG-TS : l'octet de synchro 0x47 revient tous les 188 octets.
    public static final boolean ressembleAuTs(CacheReplay cacheReplay, byte[] donnees, int longueur) {
        int limite = Math.min(188, longueur);

        for (int i = 0; i < limite; i++) {
            // Each candidate start within the first 188 bytes is checked every 188 bytes; sync
            // bytes at 4 and 192 in a 500-byte sample accept.
            if (donnees[i] == 0x47) {
                int paquets = 0;

                int resteAExpliquer = i;

                while (resteAExpliquer < longueur && donnees[resteAExpliquer] == 0x47) {
                    paquets++;
                    resteAExpliquer += 188;
                }

                // A lone sync byte also accepts when no second packet fits: 150 bytes with sync at
                // 0 give true.
                if (paquets >= 2 || (resteAExpliquer >= longueur && paquets >= 1 && longueur - i < 376)) {
                    return true;
                }
            }
        }

        return false;
    }
}
