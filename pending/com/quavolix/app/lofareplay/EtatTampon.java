/*
 * Holds replay state shared between the buffers and the code that drives them: volatile slots set
 * and read across threads, a count of open buffers, a generation number and a late-close counter.
 * ouvrir and fermer go in pairs. The open count feeds getActif, and reconnexionEnCours also needs
 * it to be above zero. Every ClickAction or ActionCallback slot stays null until its setter is
 * called, so readers must handle null, as EcoutePauseLofa does with releve.
 */
package com.quavolix.app.lofareplay;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActionCallback;
import unnamed.ClickAction;

/**
 * État partagé du replay entre les tampons et l'activité qui les pilote.
 */
public final class EtatTampon {

    /**
     * Each slot is volatile, so a value set on one thread is visible to readers on another; the
     * setters replace the whole reference.
     */
    private volatile ClickAction avanceDisqueS;
    private volatile ClickAction circuit;
    private volatile ClickAction fournisseurFini;
    private volatile ActionCallback gel;
    private volatile ClickAction instantane;
    private volatile ClickAction libererGarde;
    private volatile ClickAction octetsNonLus;
    private volatile boolean recalageDemande;
    private volatile ActionCallback recalageMs;
    /**
     * Start time of a reconnection, with 0 meaning none. It is compared with the time passed to
     * reconnexionEnCours, so both must come from the same clock.
     */
    private volatile long reconnexionDepuisMs;
    private volatile ClickAction releve;
    private volatile ClickAction sautRealiseMs;
    private volatile ClickAction sautsHorloge;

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
    public final void fermer() {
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

    public final ClickAction getAvanceDisqueS() {
        return avanceDisqueS;
    }

    public final ClickAction getCircuit() {
        return circuit;
    }

    public final AtomicInteger getFermeturesTardives() {
        return fermeturesTardives;
    }

    public final ClickAction getFournisseurFini() {
        return fournisseurFini;
    }

    public final ActionCallback getGel() {
        return gel;
    }

    public final ClickAction getInstantane() {
        return instantane;
    }

    public final ClickAction getLibererGarde() {
        return libererGarde;
    }

    public final ClickAction getOctetsNonLus() {
        return octetsNonLus;
    }

    public final boolean getRecalageDemande() {
        return recalageDemande;
    }

    public final ActionCallback getRecalageMs() {
        return recalageMs;
    }

    public final long getReconnexionDepuisMs() {
        return reconnexionDepuisMs;
    }

    public final ClickAction getReleve() {
        return releve;
    }

    public final ClickAction getSautRealiseMs() {
        return sautRealiseMs;
    }

    public final ClickAction getSautsHorloge() {
        return sautsHorloge;
    }

    public final int nouvelleGeneration() {
        return generations.incrementAndGet();
    }

    /** À l'ouverture d'un tampon. */
    public final void ouvrir() {
        ouverts.incrementAndGet();
    }

    /** Vrai si une reconnexion a commencé il y a moins de 2 minutes et qu'un tampon est ouvert. */
    public final boolean reconnexionEnCours(long maintenant) {
        // Example: a reconnection started at 1000 and asked about at 100000 gives 99000 < 120000,
        // so true; asked at 122000 it gives 121000, so false.
        return getActif() && reconnexionDepuisMs != 0L && maintenant - reconnexionDepuisMs < 120_000L;
    }

    public final void setAvanceDisqueS(ClickAction avanceDisqueS) {
        this.avanceDisqueS = avanceDisqueS;
    }

    public final void setCircuit(ClickAction circuit) {
        this.circuit = circuit;
    }

    public final void setFournisseurFini(ClickAction fournisseurFini) {
        this.fournisseurFini = fournisseurFini;
    }

    public final void setGel(ActionCallback gel) {
        this.gel = gel;
    }

    public final void setInstantane(ClickAction instantane) {
        this.instantane = instantane;
    }

    public final void setLibererGarde(ClickAction libererGarde) {
        this.libererGarde = libererGarde;
    }

    public final void setOctetsNonLus(ClickAction octetsNonLus) {
        this.octetsNonLus = octetsNonLus;
    }

    public final void setRecalageDemande(boolean recalageDemande) {
        this.recalageDemande = recalageDemande;
    }

    public final void setRecalageMs(ActionCallback recalageMs) {
        this.recalageMs = recalageMs;
    }

    public final void setReconnexionDepuisMs(long reconnexionDepuisMs) {
        this.reconnexionDepuisMs = reconnexionDepuisMs;
    }

    public final void setReleve(ClickAction releve) {
        this.releve = releve;
    }

    public final void setSautRealiseMs(ClickAction sautRealiseMs) {
        this.sautRealiseMs = sautRealiseMs;
    }

    public final void setSautsHorloge(ClickAction sautsHorloge) {
        this.sautsHorloge = sautsHorloge;
    }

    public final int tamponsOuverts() {
        return ouverts.get();
    }
}
