/*
 * Keeps an ordered list of guide choices recorded while sources are being read, each stamped with
 * a counter value from one synchronized instance. noter increments the counter, applies a
 * FiltreDoublon to the list and appends the new Choix, so numbers strictly increase in list order.
 * aRefaire applies a FiltreAncien and then returns the choices of the given provider numbered
 * above the given number, so a value taken from numeroActuel() can serve as a cut-off. Every
 * method that reads or changes the list or the counter locks the same instance.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import unnamed.FiltreAncien;
import unnamed.FiltreDoublon;
import unnamed.CollectionUtils;
import unnamed.EqualsUtil;

/**
 * Choix de guide notes pendant la lecture des sources. Chaque choix porte un
 * numero croissant qui dit s'il a ete fait avant ou apres le debut d'une lecture.
 */
public final class ChoixPendantLecture {
    /** Un choix emis pendant que la source est encore en train de lire. */
    public static final class Choix {
        private final String fournisseur;
        private final String source;
        /** Les cles chaines du fournisseur au moment du choix. */
        private final List<String> chaines;
        private final String canal;
        private final List<FusionGuide.Sortie> programmes;
        /** Numero d'ordre du choix. */
        private final long numero;

        public Choix(long numero, String fournisseur, String source,
                List<String> chaines, String canal,
                List<FusionGuide.Sortie> programmes) {
            this.numero = numero;
            this.fournisseur = fournisseur;
            this.source = source;
            this.chaines = chaines;
            this.canal = canal;
            this.programmes = programmes;
        }

        public final String getCanal() {
            return this.canal;
        }

        public final List<String> getChaines() {
            return this.chaines;
        }

        public final String getFournisseur() {
            return this.fournisseur;
        }

        public final long getNumero() {
            return this.numero;
        }

        public final List<FusionGuide.Sortie> getProgrammes() {
            return this.programmes;
        }

        public final String getSource() {
            return this.source;
        }
    }

    private final ArrayList<Choix> choix = new ArrayList<>();
    /**
     * Last number handed out; it starts at 0, so the first Choix gets 1 and numeroActuel() returns
     * 0 before any choice is recorded.
     */
    private long dernier;

    /** Vrai pour un choix de ce fournisseur et de cette source note au plus tard au numero donne. */
    public static boolean correspondAncien(String fournisseur, String source, long numero,
            Choix choix) {
        // The bound is inclusive: a choice numbered exactly numero matches here, which is the
        // complement of the strict test used in aRefaire.
        return EqualsUtil.areEqual(choix.getFournisseur(), fournisseur) && EqualsUtil.areEqual(choix.getSource(), source) && choix.getNumero() <= numero;
    }

    /** Vrai pour un choix de ce fournisseur portant exactement ces chaines. */
    public static boolean correspondDoublon(String fournisseur, Set chainesCourantes, Choix choix) {
        return EqualsUtil.areEqual(choix.getFournisseur(), fournisseur) && CollectionUtils.toSet(choix.getChaines()).equals(chainesCourantes);
    }

    /**
     * Retire les choix de {@code source} notes jusqu'au numero donne et rend
     * ceux du fournisseur notes apres.
     */
    public final synchronized List<Choix> aRefaire(String fournisseur,
            String source, long numero) {
        // The filter is built from the same fournisseur, source and numero that correspondAncien
        // takes, and it runs on the list before the scan below.
        CollectionUtils.removeAll(new FiltreAncien(fournisseur, source, numero, (byte) 1), this.choix);
        ArrayList<Choix> tous = this.choix;
        ArrayList resultat = new ArrayList();
        for (Object obj : tous) {
            Choix choix = (Choix) obj;
            // The strict test excludes the choice numbered exactly numero, and the source is not
            // compared, so later choices of this provider from any source are returned. Example:
            // with choices 1 to 5 from provider P and numero 3, those numbered 4 and 5 that remain
            // in the list are returned.
            if (EqualsUtil.areEqual(choix.getFournisseur(), fournisseur) && choix.getNumero() > numero) {
                resultat.add(obj);
            }
        }
        // A new list, so the caller can keep it after the lock is released while the internal list
        // goes on changing.
        return resultat;
    }

    /**
     * Note un nouveau choix ; un choix precedent du meme fournisseur portant
     * les memes chaines est remplace.
     */
    public final synchronized Choix noter(String fournisseur, String source,
            Collection<String> cles, String canal,
            List<FusionGuide.Sortie> programmes) {
        // The counter is incremented before the Choix is built, so the new choice takes the new
        // value; after two calls dernier is 2 and the second Choix has numero 2.
        this.dernier++;
        Set chainesCourantes = CollectionUtils.toSet(cles);
        // The filter runs before the add, so the choice being recorded is never removed by it.
        CollectionUtils.removeAll(new FiltreDoublon(fournisseur, chainesCourantes, (byte) 5), this.choix);
        Choix choix = new Choix(this.dernier, fournisseur, source, CollectionUtils.toList(cles), canal, programmes);
        this.choix.add(choix);
        return choix;
    }

    public final synchronized long numeroActuel() {
        return this.dernier;
    }
}
