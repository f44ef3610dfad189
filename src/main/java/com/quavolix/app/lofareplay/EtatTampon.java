/*
 * Holds replay state shared between the buffers and the code that drives them: volatile slots set
 * and read across threads, a count of open buffers, a generation number and a late-close counter.
 * ouvrir and fermer go in pairs. The open count feeds getActif, and reconnexionEnCours also needs
 * it to be above zero. Every Function0 or Function1 slot stays null until its setter is
 * called, so readers must handle null, as EcoutePauseLofa does with releve.
 */
package com.quavolix.app.lofareplay;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

/**
 * État partagé du replay entre les tampons et l'activité qui les pilote.
 */
public final class EtatTampon {

    /**
     * Each slot is volatile, so a value set on one thread is visible to readers on another; the
     * setters replace the whole reference.
     */
    private volatile Function0 avanceDisqueS;
    private volatile Function0 circuit;
    private volatile Function0 fournisseurFini;
    private volatile Function1 gel;
    private volatile Function0 instantane;
    private volatile Function0 libererGarde;
    private volatile Function0 octetsNonLus;
    private volatile boolean recalageDemande;
    private volatile Function1 recalageMs;
    /**
     * Start time of a reconnection, with 0 meaning none. It is compared with the time passed to
     * reconnexionEnCours, so both must come from the same clock.
     */
    private volatile long reconnexionDepuisMs;
    private volatile Function0 releve;
    private volatile Function0 sautRealiseMs;
    private volatile Function0 sautsHorloge;

    /** Tampons ouverts et pas encore fermés. */
    private final AtomicInteger ouverts = new AtomicInteger(0);
    /**
     * Only ever incremented: nouvelleGeneration returns the new value and generationCourante the
     * current one, so a stored number can be compared with the current one to tell whether a newer
     * generation began.
     */
    private final AtomicInteger generations = new AtomicInteger(0);
    /**
     * getFermeturesTardives returns this object itself, not a copy of its value.
     */
    private final AtomicInteger fermeturesTardives = new AtomicInteger(0);

    /** À la fermeture d'un tampon : le compteur ne descend jamais sous zéro. */
    public final synchronized void fermer() {
        // Extra closes are absorbed: from 0 a call decrements to −1 and the count is then reset to
        // 0. Reaching zero also clears any reconnection start, so reconnexionEnCours becomes
        // false.
        if (ouverts.decrementAndGet() <= 0) {
            ouverts.set(0);
            reconnexionDepuisMs = 0L;
        }
    }

    public final int generationCourante() {
        return generations.get();
    }

    /** Actif = au moins un tampon ouvert. */
    public final boolean getActif() {
        return ouverts.get() > 0;
    }

    public final Function0 getAvanceDisqueS() {
        return avanceDisqueS;
    }

    public final Function0 getCircuit() {
        return circuit;
    }

    public final AtomicInteger getFermeturesTardives() {
        return fermeturesTardives;
    }

    public final Function0 getFournisseurFini() {
        return fournisseurFini;
    }

    public final Function1<Long, String> getGel() {
        return gel;
    }

    public final Function0 getInstantane() {
        return instantane;
    }

    public final Function0 getLibererGarde() {
        return libererGarde;
    }

    public final Function0 getOctetsNonLus() {
        return octetsNonLus;
    }

    public final boolean getRecalageDemande() {
        return recalageDemande;
    }

    public final Function1<Long, Long> getRecalageMs() {
        return recalageMs;
    }

    public final long getReconnexionDepuisMs() {
        return reconnexionDepuisMs;
    }

    public final Function0 getReleve() {
        return releve;
    }

    public final Function0 getSautRealiseMs() {
        return sautRealiseMs;
    }

    public final Function0 getSautsHorloge() {
        return sautsHorloge;
    }

    public final int nouvelleGeneration() {
        return generations.incrementAndGet();
    }

    /** À l'ouverture d'un tampon. */
    public final synchronized void ouvrir() {
        ouverts.incrementAndGet();
    }

    /** Vrai si une reconnexion a commencé il y a moins de 2 minutes et qu'un tampon est ouvert. */
    public final boolean reconnexionEnCours(long maintenant) {
        // Example: a reconnection started at 1000 and asked about at 100000 gives 99000 < 120000,
        // so true; asked at 122000 it gives 121000, so false.
        return getActif() && reconnexionDepuisMs != 0L && maintenant - reconnexionDepuisMs < 120_000L;
    }

    public final void setAvanceDisqueS(Function0 avanceDisqueS) {
        this.avanceDisqueS = avanceDisqueS;
    }

    public final void setCircuit(Function0 circuit) {
        this.circuit = circuit;
    }

    public final void setFournisseurFini(Function0 fournisseurFini) {
        this.fournisseurFini = fournisseurFini;
    }

    public final void setGel(Function1<Long, String> gel) {
        this.gel = gel;
    }

    public final void setInstantane(Function0 instantane) {
        this.instantane = instantane;
    }

    public final void setLibererGarde(Function0 libererGarde) {
        this.libererGarde = libererGarde;
    }

    public final void setOctetsNonLus(Function0 octetsNonLus) {
        this.octetsNonLus = octetsNonLus;
    }

    public final void setRecalageDemande(boolean recalageDemande) {
        this.recalageDemande = recalageDemande;
    }

    public final void setRecalageMs(Function1<Long, Long> recalageMs) {
        this.recalageMs = recalageMs;
    }

    public final void setReconnexionDepuisMs(long reconnexionDepuisMs) {
        this.reconnexionDepuisMs = reconnexionDepuisMs;
    }

    public final void setReleve(Function0 releve) {
        this.releve = releve;
    }

    public final void setSautRealiseMs(Function0 sautRealiseMs) {
        this.sautRealiseMs = sautRealiseMs;
    }

    public final void setSautsHorloge(Function0 sautsHorloge) {
        this.sautsHorloge = sautsHorloge;
    }

    public final int tamponsOuverts() {
        return ouverts.get();
    }
}
