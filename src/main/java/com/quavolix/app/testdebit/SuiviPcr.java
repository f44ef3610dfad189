/*
 * Splits an incoming transport stream into 188-byte packets aligned on 0x47, reads the clock
 * reference of the first PID that carries one, and unrolls it across wraparound. alimenter fills
 * the shared paquet buffer across calls and hands each full packet to analyser; mediaSecondes then
 * turns the span between the first and latest clock into seconds.
 */
package com.quavolix.app.testdebit;

// Suivi passif : lit les horodates PCR (témoins d'horloge) du flux diffusé, sans jamais jouer
// ni décoder d'image, et calcule la durée de l'extrait. Pas d'extracteur PAT/PMT : on prend le
// premier PID qui livre un PCR (champ d'adaptation présent, adaptation_field_length d'au moins 7,
// drapeau PCR levé) et on laisse passer le rollover de 33 bits.
public final class SuiviPcr {
    public static final int PAQUET = 188;
    public static final byte SYNCHRO = 0x47;
    public static final double HORLOGE_HZ = 27_000_000.0;
    public static final long TOUR_PCR = (1L << 33) * 300;     // le compteur PCR fait un tour en 26,5 h

    private final byte[] paquet = new byte[PAQUET];
    private int remplissage;
    private boolean synchro;

    private int pidPcr = -1;            // le premier PID qui a livré une horloge dirige la mesure
    private long premier = -1L;         // première horloge de l'extrait (unités PCR, horloge totale)
    private long dernier = -1L;         // dernière, même base
    private long tours;                 // rollovers déjà comptés

    // Alimentation en flux par blocs de taille quelconque ; l'alignement se reprend sur
    // l'octet de synchronisation 0x47.
    public final void alimenter(byte[] tampon, int decalage, int longueur) {
        int i = decalage;
        int fin = decalage + longueur;
        while (i < fin) {
            byte o = tampon[i];
            // A byte other than 0x47 where a packet should start is dropped, so bytes are skipped
            // until a sync byte begins the next packet.
            if (remplissage == 0 && o != SYNCHRO) synchro = false;
            else {
                paquet[remplissage++] = o;
                if (remplissage == PAQUET) { analyser(); remplissage = 0; synchro = true; }
            }
            i++;
        }
    }

    private void analyser() {
        int pid = ((paquet[1] & 0x1F) << 8) | (paquet[2] & 0xFF);
        int champ = (paquet[3] >> 4) & 0x3;
        if (champ < 2) return;                      // pas de champ d'adaptation donc pas de PCR
        int taille = paquet[4] & 0xFF;
        if (taille < 7 || (paquet[5] & 0x10) == 0) return;   // pas de PCR dans ce paquet
        long base = ((paquet[6] & 0xFFL) << 25) |
            ((paquet[7] & 0xFFL) << 17) |
            ((paquet[8] & 0xFFL) << 9) |
            ((paquet[9] & 0xFFL) << 1) |
            ((paquet[10] & 0xFFL) >> 7);
        long extension = ((paquet[10] & 0x1L) << 8) | (paquet[11] & 0xFFL);
        // Base times 300 plus the 9-bit extension gives 27 MHz ticks; a base of 1 and an extension
        // of 5 give 305.
        long pcr = base * 300 + extension;
        if (pidPcr < 0) pidPcr = pid;
        if (pid != pidPcr) return;
        if (premier < 0) premier = pcr;
        // A value more than half a cycle below the last one counts as a wrap: a last value near
        // TOUR_PCR minus 100 and a raw value of 50 give tours 1 and dernier 50 plus TOUR_PCR.
        if (dernier >= 0 && pcr + tours * TOUR_PCR < dernier - TOUR_PCR / 2) tours++;   // rollover
        dernier = pcr + tours * TOUR_PCR;
    }

    // Durée de l'extrait en secondes, ou NaN tant qu'aucune horloge n'a été lue.
    public final double mediaSecondes() {
        // A span of 27,000,000 ticks gives 1.0 second.
        return premier >= 0 && dernier >= 0 ? (dernier - premier) / HORLOGE_HZ : Double.NaN;
    }
}
