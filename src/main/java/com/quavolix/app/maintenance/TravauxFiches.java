/*
 * Tracks the record requests in flight so that only the latest one keeps going. commencer marks
 * every earlier Travail as abandoned before adding a new one. An abandoned Travail interrupts the
 * thread it noted as waiting on the provider and runs the cancel actions registered through
 * pendant. Callers remove each Travail with finir when it ends, and abandoned entries stay in the
 * set, counted by nombre, until then.
 */
package com.quavolix.app.maintenance;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

/**
 * Suit les demandes de fiches en cours : commencer un nouveau travail
 * abandonne tous les précédents.
 */
public final class TravauxFiches {

    /**
     * A concurrent key set, so commencer and toutAbandonner can iterate over it while other
     * threads add or remove entries.
     */
    private final ConcurrentHashMap.KeySetView<Travail, Boolean> travaux = ConcurrentHashMap.newKeySet();

    /** Abandonne les travaux en cours puis enregistre un nouveau travail. */
    public Travail commencer(final String id) {
        final Iterator<Travail> precedents = travaux.iterator();
        while (precedents.hasNext()) {
            final Travail precedent = precedents.next();
            precedent.abandonner();
        }
        final Travail travail = new Travail(id);
        travaux.add(travail);
        return travail;
    }

    public void finir(final Travail travail) {
        travaux.remove(travail);
    }

    public int nombre() {
        return travaux.size();
    }

    public void toutAbandonner() {
        final Iterator<Travail> courants = travaux.iterator();
        while (courants.hasNext()) {
            final Travail travail = courants.next();
            travail.abandonner();
        }
    }

    /**
     * Travail d'une fiche : peut être abandonné, ce qui interrompt le fil en
     * attente du fournisseur et exécute les annulations enregistrées.
     */
    public static final class Travail {

        private volatile boolean abandonne;
        private boolean envoyee;
        /**
         * Set by attendreFournisseur and cleared by envoyer, finFournisseur and abandonment;
         * abandonment can interrupt a thread only while this field is set.
         */
        private Thread filEnAttente;
        private final String id;

        private final CopyOnWriteArrayList<Function0> annulations = new CopyOnWriteArrayList<>();

        public Travail(final String id) {
            this.id = id;
        }

        public boolean getAbandonne() {
            return abandonne;
        }

        public String getId() {
            return id;
        }

        /** Note le fil courant comme en attente du fournisseur, sauf si le travail est abandonné. */
        public synchronized void attendreFournisseur() {
            if (abandonne) {
                return;
            }
            envoyee = false;
            filEnAttente = Thread.currentThread();
        }

        /** Marque la demande comme envoyée ; false si le travail est abandonné. */
        public boolean envoyer() {
            synchronized (this) {
                if (!abandonne) {
                    // Clearing the waiting thread here means an abandonment after sending no
                    // longer interrupts the caller.
                    envoyee = true;
                    filEnAttente = null;
                    return true;
                }
            }
            return false;
        }

        public synchronized void finFournisseur() {
            filEnAttente = null;
        }

        /**
         * Abandonne le travail une seule fois : interrompt le fil en attente et
         * exécute les annulations enregistrées.
         */
        public synchronized void abandonner() {
            // This guard makes repeat calls do nothing, e.g. from commencer and then
            // toutAbandonner.
            if (abandonne) {
                return;
            }
            abandonne = true;
            final Thread attente = filEnAttente;
            if (attente != null) {
                attente.interrupt();
            }
            filEnAttente = null;
            // Cancel actions run on the abandoning thread while it still holds this Travail's
            // lock.
            final Iterator<Function0> actions = annulations.iterator();
            while (actions.hasNext()) {
                final Function0 action = actions.next();
                action.invoke();
            }
        }

        /**
         * Exécute {@code couper} avec {@code fermerRessource} enregistrée comme
         * annulation ; si le travail est déjà abandonné, l'annulation est
         * exécutée d'abord.
         */
        @SuppressWarnings("unchecked")
        public <T> T pendant(final Function0<?> fermerRessource, final Function0<? extends T> couper) {
            // The action is registered before abandonne is read, so an abandonment at any moment
            // up to the end of couper triggers it.
            annulations.add(fermerRessource);
            try {
                if (abandonne) {
                    fermerRessource.invoke();
                }
                return (T) couper.invoke();
            } finally {
                // Removed in finally so that a finished couper leaves no stale action behind for a
                // later abandonment.
                annulations.remove(fermerRessource);
            }
        }
    }
}
