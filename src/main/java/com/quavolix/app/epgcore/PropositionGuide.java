/*
 * Immutable pair of a guide attempt and its integer score; the constructor's second argument
 * becomes the score returned by getNote.
 */
package com.quavolix.app.epgcore;

/**
 * Un essai de guide et sa note.
 */
public final class PropositionGuide {
    private final EpgManager.GuideEssai essai;
    private final int note;

    public PropositionGuide(EpgManager.GuideEssai essai, int i) {
        this.essai = essai;
        this.note = i;
    }

    public final EpgManager.GuideEssai getEssai() {
        return this.essai;
    }

    public final int getNote() {
        return this.note;
    }
}
