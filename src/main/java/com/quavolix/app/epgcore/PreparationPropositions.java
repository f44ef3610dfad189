/*
 * Holds the candidate index, the guides' programs and the category map needed to prepare guide
 * proposals. The constructor stores the three references, and each $app getter returns its own
 * reference unchanged.
 */
package com.quavolix.app.epgcore;

import com.quavolix.app.epgcore.internal.CandidatsGuide;

import java.util.Map;

/**
 * Ce qu'il faut pour préparer les propositions de guide : l'index des candidats, leurs émissions
 * et les catégories.
 */
public final class PreparationPropositions {
    private final CandidatsGuide.Index index;
    private final EmissionsDesGuides emissions;
    private final Map<String, String> categories;

    public PreparationPropositions(CandidatsGuide.Index index, EmissionsDesGuides emissions, Map<String, String> categories) {
        this.index = index;
        this.emissions = emissions;
        this.categories = categories;
    }

    public final Map<String, String> getCategories() {
        return this.categories;
    }

    public final EmissionsDesGuides getEmissions() {
        return this.emissions;
    }

    public final CandidatsGuide.Index getIndex() {
        return this.index;
    }
}
