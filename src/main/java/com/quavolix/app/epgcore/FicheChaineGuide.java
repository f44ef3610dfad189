/*
 * Immutable holder for what a channel's guide sheet shows, filled once through the constructor and
 * read through getters.
 */
package com.quavolix.app.epgcore;

import java.util.List;

/// Ce que la fiche d'une chaîne affiche : le guide actuel, son origine, le
/// programme, si le guide a été choisi, et les autres guides proposés.
public final class FicheChaineGuide {
    private final String guideActuel;
    private final RegleMesChainesGuides.Origine origine;
    private final EpgManager.Program programme;
    private final boolean choisi;
    private final List<PropositionGuide> propositions;

    public FicheChaineGuide(String guideActuel, RegleMesChainesGuides.Origine origine, EpgManager.Program programme, boolean choisi, List<PropositionGuide> propositions) {
        // References are stored as given. The propositions list is not copied, so later changes
        // the caller makes to it show through getPropositions.
        this.guideActuel = guideActuel;
        this.origine = origine;
        this.programme = programme;
        this.choisi = choisi;
        this.propositions = propositions;
    }

    public final boolean getChoisi() {
        return this.choisi;
    }

    public final String getGuideActuel() {
        return this.guideActuel;
    }

    public final RegleMesChainesGuides.Origine getOrigine() {
        return this.origine;
    }

    public final EpgManager.Program getProgramme() {
        return this.programme;
    }

    public final List<PropositionGuide> getPropositions() {
        return this.propositions;
    }
}
