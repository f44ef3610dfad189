/*
 * Bundles the three views of a seasons banner (work indicator, status text, button) with the
 * series it currently belongs to and its MiseAJourSaisons.Mention state; the views are fixed at
 * construction, while serie and etat are reassigned through the setters.
 */
package com.quavolix.app.ui.series;

import android.widget.Button;
import android.widget.TextView;

import com.quavolix.app.series.MiseAJourSaisons;
import com.quavolix.app.ui.common.IndicateurTravail;

public final class BandeauSaisons {

    public final Button getBouton() {
        return this.bouton;
    }

    public final MiseAJourSaisons.Mention getEtat() {
        return this.etat;
    }

    public final IndicateurTravail getIndicateur() {
        return this.indicateur;
    }

    public final String getSerie() {
        return this.serie;
    }

    public final TextView getStatut() {
        return this.statut;
    }

    public final void setEtat(MiseAJourSaisons.Mention etat) {
        this.etat = etat;
    }

    public final void setSerie(String serie) {
        this.serie = serie;
    }

    private final IndicateurTravail indicateur;
    private final TextView statut;
    private final Button bouton;
    /**
     * Null until setSerie is first called.
     */
    private String serie;
    private MiseAJourSaisons.Mention etat;

    public BandeauSaisons(IndicateurTravail indicateur, TextView statut, Button bouton) {
        this.indicateur = indicateur;
        this.statut = statut;
        this.bouton = bouton;
        // Starts at AUCUNE so getEtat returns a mention before setEtat is ever called.
        this.etat = MiseAJourSaisons.Mention.AUCUNE;
    }
}
