/*
 * Groups the views of one settings row so that code filling or updating the row reaches them
 * without searching the layout. Every view is fixed at construction; only cle, the key of the
 * setting the row shows, can change later.
 */
package com.quavolix.app.ui.settings;

import android.view.View;
import android.widget.TextView;

import com.quavolix.app.ui.settings.organisation.CarteFocus;

/**
 * Les vues qui composent une ligne de réglage.
 */
final class LigneVue {
    /** La carte de la ligne. */
    private final CarteFocus carte;

    private final TextView numero;

    private final View fleche;

    private final TextView nom;
    private final TextView compte;
    private final TextView etiquette;
    private final TextView note;
    private final View interrupteur;
    private final TextView plus;

    /** Clé du réglage porté par la ligne. */
    private String cle;

    /**
     * Stores the given views as they are, with no null checks, so any of them may be null if the
     * caller passes null.
     */
    public LigneVue(CarteFocus carte, TextView numero, View fleche, TextView nom, TextView compte,
                    TextView etiquette, TextView note, View interrupteur, TextView plus) {
        this.carte = carte;
        this.numero = numero;
        this.fleche = fleche;
        this.nom = nom;
        this.compte = compte;
        this.etiquette = etiquette;
        this.note = note;
        this.interrupteur = interrupteur;
        this.plus = plus;
    }

    public final CarteFocus getCarte() {
        return carte;
    }

    public final TextView getNumero() {
        return numero;
    }

    public final View getFleche() {
        return fleche;
    }

    public final TextView getNom() {
        return nom;
    }

    public final TextView getCompte() {
        return compte;
    }

    public final TextView getEtiquette() {
        return etiquette;
    }

    public final TextView getNote() {
        return note;
    }

    /**
     * The only mutable state of the row; it stays null until set.
     */
    public final void setCle(String cle) {
        this.cle = cle;
    }

    public final String getCle() {
        return this.cle;
    }

    public final View getInterrupteur() {
        return this.interrupteur;
    }

    public final TextView getPlus() {
        return this.plus;
    }
}
