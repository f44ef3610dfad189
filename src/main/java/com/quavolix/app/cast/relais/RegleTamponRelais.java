package com.quavolix.app.cast.relais;

/**
 * Quand faut-il supprimer un morceau déjà envoyé pour garder la place ?
 *
 * On ne supprime que ce qui est assez loin derrière, et le tampon ne dépasse
 * jamais 1 Go.
 *
 * Pur : les valeurs sont reçues de l'appelant, jamais lues depuis le disque.
 */
public final class RegleTamponRelais {

    /** Plafond du tampon : 1 Go. */
    public static final long MAX_OCTETS = 1024L * 1024 * 1024;

    /** Marge gardée derrière la position courante avant d'effacer. */
    public static final long GARDE_DERRIERE_MS = 120_000L;

    public static final RegleTamponRelais INSTANCE = new RegleTamponRelais();

    private RegleTamponRelais() {
    }

    /**
     * Vrai si [octets] est plus de [GARDE_DERRIERE_MS] derrière [dernierAcces].
     */
    public static boolean aEffacer(long octets, long dernierAcces) {
        return octets < dernierAcces - RegleTamponRelais.GARDE_DERRIERE_MS;
    }

    /** La moitié de [octetsAvant] (jamais négative), plafonnée à [MAX_OCTETS]. */
    public static long limite(long octetsAvant) {
        long moitie = octetsAvant / 2;
        long marge = moitie < 0 ? 0 : moitie;
        return Math.min(RegleTamponRelais.MAX_OCTETS, marge);
    }

    /**
     * Vrai si le tampon est arrivé à sa limite, calculée sur la somme de
     * [octetsAvant] et [max].
     */
    public static boolean plein(long octetsAvant, long max) {
        return octetsAvant >= limite(max + octetsAvant);
    }
}
