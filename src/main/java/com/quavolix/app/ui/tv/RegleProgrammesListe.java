/*
 * Time rules for the programme list: whether a programme is running, whether a re-read list
 * differs, and how long to wait before the next read, between one and sixty seconds.
 */
package com.quavolix.app.ui.tv;

import java.util.Collection;
import java.util.List;

import unnamed.SourceIterator;
import unnamed.FilterIterable;
import unnamed.MultiSourceIterable;
import kotlin.jvm.functions.Function1;
import unnamed.AfterMsPredicate;
import unnamed.MathUtils;
import kotlin.sequences.SequencesKt;

/**
 * Règles de relecture des programmes de la liste.
 */
public final class RegleProgrammesListe {

    /**
     * Upper bound of the wait, and the delay added after an end time so the next read happens once
     * that programme has ended.
     */
    public static final long MAX_MS = 60_000L;
    public static final long APRES_FIN_MS = 1_000L;
    public static final RegleProgrammesListe INSTANCE = new RegleProgrammesListe();

    private RegleProgrammesListe() {}

    /**
     * Strict comparison: an end equal to the current time is not after it.
     */
    public static boolean apresMaintenant(long maintenantMs, long finMs) {
        return estApres(maintenantMs, finMs);
    }

    private static final boolean estApres(long maintenantMs, long finMs) {
        return finMs > maintenantMs;
    }

    /**
     * Le programme d'une chaîne est-il en cours ?
     *
     * Le début est inclus, la fin exclue : deux programmes qui se suivent ne sont jamais tous
     * les deux "en cours" à la seconde où l'un cède la place à l'autre.
     */
    public static boolean enCours(Long debutMs, Long finMs, long maintenantMs) {
        // A missing start, or a start later than now, means the programme is not running; a
        // missing end means it runs on. For example, with a start of 100 and an end of 200, the
        // time 100 counts as running and 200 does not.
        if (debutMs == null || debutMs > maintenantMs) return false;
        if (finMs != null && maintenantMs >= finMs) return false;
        return true;
    }

    /** Vrai si les deux listes sont égales. */
    public static boolean aAppliquer(List<String> courante, List<String> lue) {
        courante.getClass();
        lue.getClass();
        // List.equals compares element by element in order, so the same items in a different order
        // count as unequal.
        return courante.equals(lue);
    }

    /**
     * Quand relire ? Une seconde après la plus proche fin à venir, bornée entre 1 s et 60 s ;
     * 60 s si aucune fin n'est à venir.
     */
    public static long prochaineLectureMs(long maintenantMs, Collection<Long> finsSignificatives) {
        finsSignificatives.getClass();
        // The chained iterables pass on the end times that survive both filters; the second filter
        // is built from maintenantMs.
        MultiSourceIterable source = new MultiSourceIterable(finsSignificatives, (byte) 1);
        Function1 critere = valeur -> valeur == null;
        FilterIterable filtrees = new FilterIterable(SequencesKt.asIterable(source), false, critere);
        AfterMsPredicate apres = new AfterMsPredicate(maintenantMs, (byte) 7);
        FilterIterable aVenir = new FilterIterable(filtrees, true, apres);
        SourceIterator it = new SourceIterator(aVenir);
        Comparable plusProche;
        if (!it.hasNext()) {
            plusProche = null;
        } else {
            plusProche = (Comparable) it.next();
            // Keeps the smallest value by compareTo, which is the nearest end time; an empty chain
            // leaves null.
            while (it.hasNext()) {
                Comparable suivante = (Comparable) it.next();
                if (plusProche.compareTo(suivante) > 0) {
                    plusProche = suivante;
                }
            }
        }
        Long prochaineFin = (Long) plusProche;
        if (prochaineFin == null) return MAX_MS;
        // For example, with now at 0 and the nearest end at 10 000, the wait is 11 000 ms; an end
        // at 100 000 is capped to 60 000.
        return MathUtils.clamp(prochaineFin - maintenantMs + APRES_FIN_MS, APRES_FIN_MS, MAX_MS);
    }
}
