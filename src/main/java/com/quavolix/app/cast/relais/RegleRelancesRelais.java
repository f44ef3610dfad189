package com.quavolix.app.cast.relais;

import java.util.ArrayList;
import java.util.List;

/**
 * Empêche qu'un relais en panne déclenche une relance sans fin.
 *
 * On tolère un petit nombre d'incidents récents, puis on abandonne plutôt
 * que de tourner en boucle.
 *
 * Pur : l'appelant passe l'historique des incidents et la date du nouveau, et
 * reçoit la décision. L'historique lui appartient, cela garde les tests
 * faciles.
 */
public final class RegleRelancesRelais {

    /** Nombre d'incidents récents au-delà duquel on ne relance plus. */
    public static final int MAX = 5;

    /** On ne compte que les incidents de cette période. */
    public static final long FENETRE_MS = 60_000L;

    public static final RegleRelancesRelais INSTANCE = new RegleRelancesRelais();

    private RegleRelancesRelais() {
    }

    /**
     * L'historique gardé après avoir retiré les incidents plus anciens que
     * [FENETRE_MS].
     */
    public static List<Long> recentes(List<Long> instants, long maintenant) {
        ArrayList<Long> gardes = new ArrayList<>();
        for (long instant : instants) {
            if (maintenant - instant < FENETRE_MS) {
                gardes.add(instant);
            }
        }
        return gardes;
    }

    /**
     * Vrai s'il ne faut plus relancer (ajouter l'incident courant et comparer
     * à [MAX]). L'incident courant n'est pas dans [instants].
     */
    public static boolean tropDeRelances(List<Long> instants, long maintenant) {
        int nombre = recentes(instants, maintenant).size() + 1;
        return nombre > MAX;
    }
}
