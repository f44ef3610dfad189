/*
 * Immutable preview data for the channel selected on the grid, filled by
 * ApercuTvMarvinKt.peindreApercu: number, name, optional logo and one status line.
 */
package com.quavolix.app.ui.marvin.tv;

/** Ce qu'on affiche en aperçu de la chaîne choisie sur la grille. */
public final class ApercuTv {
    private final int numero;
    private final String nom;
    private final String logo;
    private final String ligne;

    public ApercuTv(int numero, String nom, String logo, String ligne) {
        // nom and ligne must be non-null because getClass throws otherwise. logo is not checked.
        nom.getClass();
        ligne.getClass();
        this.numero = numero;
        this.nom = nom;
        this.logo = logo;
        this.ligne = ligne;
    }

    public final String getLigne() {
        return this.ligne;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final String getNom() {
        return this.nom;
    }

    public final int getNumero() {
        return this.numero;
    }
}
