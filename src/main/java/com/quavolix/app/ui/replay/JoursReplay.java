/*
 * Stateless helpers for the replay screen, held in a singleton: they find the first day flagged
 * true, list the day indexes that have no programmes, pick which empty-list state to show from a
 * set of loading and error flags, and format a day count as a localized label. No method reads or
 * writes shared state, so they can be called in any order.
 */
package com.quavolix.app.ui.replay;

import com.quavolix.app.i18n.Tr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.MathUtils;

public final class JoursReplay {
    public static final int JOURS_ANNONCES_MAX = 31;

    public static final JoursReplay INSTANCE = new JoursReplay();

    private JoursReplay() {}

    /**
     * Returns the index of the first true entry, or 0 when the list is empty or holds no true
     * entry; for [false, false, true] the loop stops at 2.
     */
    public static int jourDeDepart(List<Boolean> vusEnPremier) {
        vusEnPremier.getClass();
        Iterator<Boolean> iterator = vusEnPremier.iterator();
        int indexOf = 0;
        while (true) {
            if (!iterator.hasNext()) {
                indexOf = -1;
                break;
            }
            if (iterator.next().booleanValue()) {
                break;
            }
            indexOf++;
        }
        if (indexOf >= 0) {
            return indexOf;
        }
        return 0;
    }

    public static List<Integer> joursSansEmission(int nombreJours, Set<Integer> joursAvecEmission) {
        joursAvecEmission.getClass();
        // nombreJours is clamped into 0..31 before the range is built, so larger counts are capped
        // at the same value as JOURS_ANNONCES_MAX; each day index is kept only if the set does not
        // contain it.
        Iterable jours = MathUtils.until(0, MathUtils.clamp(nombreJours, 0, 31));
        ArrayList sansEmission = new ArrayList<>();
        for (Object jour : jours) {
            if (!joursAvecEmission.contains(((Number) jour).intValue())) {
                sansEmission.add(jour);
            }
        }
        return sansEmission;
    }

    public static ListeVide listeVide(boolean problemeConnexion, boolean erreurChaines, int nombreChaines,
            int nombreChainesTotal, boolean chargementProgrammes, boolean erreurProgrammes, boolean chaineChoisie,
            boolean programmesAutresJours) {
        // Checks run in priority order: a connection problem hides every other state, channel
        // errors come before channel counts, and programme states are looked at only once at least
        // one channel is counted.
        if (problemeConnexion) {
            return ListeVide.CONNEXION;
        }
        if (erreurChaines) {
            return ListeVide.ERREUR_CHAINES;
        }
        // A zero shown count with a non-zero total means channels exist but none are in the shown
        // count, which is told apart from having no channels at all.
        if (nombreChaines == 0 && nombreChainesTotal > 0) {
            return ListeVide.AUCUNE_CHAINE_TROUVEE;
        }
        if (nombreChaines == 0) {
            return ListeVide.AUCUNE_CHAINE;
        }
        if (chargementProgrammes) {
            return ListeVide.CHARGEMENT_PROGRAMMES;
        }
        if (erreurProgrammes) {
            return ListeVide.ERREUR_PROGRAMMES;
        }
        if (!chaineChoisie) {
            return ListeVide.CHOISIR_CHAINE;
        }
        // With a channel chosen, RIEN_CE_JOUR is picked when other days have programmes, otherwise
        // AUCUN_PROGRAMME.
        if (programmesAutresJours) {
            return ListeVide.RIEN_CE_JOUR;
        }
        return ListeVide.AUCUN_PROGRAMME;
    }

    public static String texteJours(int jours) {
        // Singular form for exactly 1, plural above 1, and an empty string for 0 or negative
        // counts.
        return jours > 1 ? Tr.INSTANCE.f("%1$d jours de replay", jours) : jours == 1 ? Tr.INSTANCE.f("%1$d jour de replay", jours) : "";
    }

    public enum ListeVide {
        CONNEXION,
        ERREUR_CHAINES,
        AUCUNE_CHAINE_TROUVEE,
        AUCUNE_CHAINE,
        CHARGEMENT_PROGRAMMES,
        ERREUR_PROGRAMMES,
        CHOISIR_CHAINE,
        RIEN_CE_JOUR,
        AUCUN_PROGRAMME;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
