/*
 * Holds the display state of one bar in the throughput chart: the height it aims for, the height
 * currently drawn while animating towards it, and three flags telling whether the value is a real
 * measurement, whether it cannot be measured at this step, and whether a stream is running.
 */
package com.quavolix.app.testdebit;

// L'état d'affichage d'une barre du graphique de débit.
final class Barre {
    private long cible;           // hauteur visée
    private float affiche;        // hauteur en cours d'animation, vers la cible
    private boolean mesure;       // vraie mesure plutôt que simple indicateur d'activité
    // La barre est « impossible » quand son débit n'est pas mesurable sur ce palier.
    private boolean impossible;
    private boolean actif;        // un flux tourne
    private final String nom;

    /**
     * Only the name is fixed at construction; the target and drawn heights start at zero and every
     * flag starts false until a setter changes it.
     */
    public Barre(String nom) {
        this.nom = nom;
    }

    public final boolean getActif() {
        return actif;
    }

    public final float getAffiche() {
        return affiche;
    }

    public final long getCible() {
        return cible;
    }

    public final boolean getImpossible() {
        return impossible;
    }

    public final boolean getMesure() {
        return mesure;
    }

    public final String getNom() {
        return nom;
    }

    public final void setActif(boolean actif) {
        this.actif = actif;
    }

    public final void setAffiche(float affiche) {
        this.affiche = affiche;
    }

    public final void setCible(long cible) {
        this.cible = cible;
    }

    public final void setImpossible(boolean impossible) {
        this.impossible = impossible;
    }

    public final void setMesure(boolean mesure) {
        this.mesure = mesure;
    }
}
