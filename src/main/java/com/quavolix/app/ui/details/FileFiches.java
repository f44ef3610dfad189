/*
 * Tracks which detail-sheet keys have a request running and which must be re-run once it finishes.
 * Call demander before starting a request, then terminee when it ends. Two sets are shared by
 * these calls: enCours holds the running keys and aRelancer holds the keys asked for again
 * meanwhile. focus and oublierRelances only trim the pending re-runs and never touch the running
 * set.
 */
package com.quavolix.app.ui.details;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * Arbitre des mises à jour de fiche : une seule requête en cours par clé
 * ({@code enCours}), une relance mise en attente quand la clé est redemandée
 * entre-temps ({@code aRelancer}), et un {@code terminee} qui dit si cette
 * relance est à faire.
 *
 * Ne touche à rien d'autre que des {@link java.util.HashSet} : ni Android, ni
 * réseau.
 */
public final class FileFiches {

    /** Ce que l'appelant doit faire après {@link FileFiches#demander}. */
    public enum Decision {
        LANCER, RELANCER_APRES;

        /**
         * Built once from values(), so it lists LANCER then RELANCER_APRES.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Always a subset of keys that were in enCours when they were asked for again.
     */
    private final HashSet<String> aRelancer = new HashSet<>();
    private final HashSet<String> enCours = new HashSet<>();

    /**
     * For example, demander("a") gives LANCER, and a second demander("a") before terminee gives
     * RELANCER_APRES and queues "a". Repeated asks add nothing more.
     */
    public Decision demander(String cle) {
        if (enCours.contains(cle)) {
            aRelancer.add(cle);
            return Decision.RELANCER_APRES;
        }
        enCours.add(cle);
        return Decision.LANCER;
    }

    public boolean terminee(String cle, boolean ferAffichee) {
        enCours.remove(cle);
        // aRelancer.remove runs first, so a queued re-run is dropped even when ferAffichee is
        // false.
        return aRelancer.remove(cle) && ferAffichee;
    }

    /**
     * Returns the result of CollectionUtils.toSet rather than the internal set.
     */
    public Set<String> enCours() {
        return CollectionUtils.toSet(enCours);
    }

    /**
     * Ne garde des relances en attente que ce qui correspond à {@code cle} : un
     * changement de focus invalide la relance d'une fiche quittée.
     */
    public void focus(String cle) {
        Iterator<String> it = aRelancer.iterator();
        while (it.hasNext()) {
            if (!it.next().equals(cle)) {
                it.remove();
            }
        }
    }

    public void oublierRelances() {
        aRelancer.clear();
    }
}
