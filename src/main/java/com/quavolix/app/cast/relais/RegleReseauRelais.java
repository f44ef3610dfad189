package com.quavolix.app.cast.relais;

import java.util.Set;

import unnamed.SetOps;
import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * Décide quoi faire en cas d'erreur sur une demande de morceau.
 *
 * Un refus (code dans [REFUS]) : inutile de réessayer.
 *
 * Le code 416 : fin du film, rien à faire.
 *
 * Tout autre incident : on réessaie, mais avec un plafond, sinon on refait la
 * même demande sans fin sur un morceau défectueux.
 *
 * Pur : une décision selon le code HTTP reçu et le nombre d'essais déjà faits.
 */
public final class RegleReseauRelais {

    /** La suite à donner à l'erreur. */
    public enum Suite {
        /** Refus : ne pas réessayer. */
        REFUS,
        /** Fin du film : plus rien à charger. */
        FIN,
        /** Incident passager : réessayer le morceau. */
        REESSAYER,
        /** Trop d'échecs sur un morceau : abandonner pour ne pas boucler. */
        ABANDON;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Plafond d'essais sur un morceau. Au-delà, mieux vaut abandonner que de
     * boucler.
     */
    public static final int ESSAIS_MAX = 3;

    public static final RegleReseauRelais INSTANCE = new RegleReseauRelais();

    private RegleReseauRelais() {
    }

    /**
     * @param code  code HTTP reçu, ou null pour un incident sans réponse
     * @param essai nombre d'essais déjà faits sur ce morceau
     */
    public Suite suite(Integer code, int essai) {
        if (code != null && code == 416) {
            return Suite.FIN;
        }
        if (code != null && REFUS.contains(code)) {
            return Suite.REFUS;
        }
        // Incident passager : réessai, dans la limite du plafond.
        return essai > ESSAIS_MAX ? Suite.ABANDON : Suite.REESSAYER;
    }

    /** Les refus : aucun réessai ne les fera changer. */
    private static final Set<Integer> REFUS = SetOps.setOf(new Integer[]{
            401, 403, 404, 407, 410, 429, 451, 456, 458, 503, 509});

    /** Les codes qui signalent un serveur occupé (tous compris dans [REFUS]). */
    private static final Set<Integer> OCCUPE = SetOps.setOf(new Integer[]{456, 458, 503, 509});

    public Set<Integer> getREFUS() {
        return REFUS;
    }

    public Set<Integer> getOCCUPE() {
        return OCCUPE;
    }
}
