/*
 * Holds an immutable snapshot of what the EPG shows: a channel, its provider key, the present
 * instant, the instant being viewed and how many days of archive apply. All values are fixed by
 * the constructor, and archiveDepuis derives the lower bound of the timeline from them.
 */
package com.quavolix.app.lofareplay;

/**
 * Ce que l'EPG montre : une chaîne, à un moment, sur un déroulé de plusieurs jours.
 */
final class VueEpg {

    /** Chaîne affichée. */
    public final ReplayRepository.ReplayChannel getChannel() {
        return channel;
    }

    /** Clé du fournisseur dont vient la chaîne. */
    public final String getCleFournisseur() {
        return cleFournisseur;
    }

    /** Nombre de jours d'archive. */
    public final int getJoursArchive() {
        return joursArchive;
    }

    /** Instant présent de la vue, en millisecondes. */
    public final long getMaintenantMs() {
        return maintenantMs;
    }

    /** Instant vu, en millisecondes. */
    public final long getVuMs() {
        return vuMs;
    }

    /** Limite basse du déroulé : {@code joursArchive} jours avant maintenant. */
    public final long archiveDepuis() {
        // Uses long arithmetic because of the L suffix, so large day counts do not overflow int.
        // For example, 7 days gives 7 × 86,400,000 = 604,800,000 ms before maintenantMs.
        return maintenantMs - joursArchive * 86_400_000L;
    }

    private final ReplayRepository.ReplayChannel channel;
    private final String cleFournisseur;
    private final int joursArchive;
    private final long maintenantMs;
    private final long vuMs;

    public VueEpg(ReplayRepository.ReplayChannel channel, long maintenantMs, long vuMs, int joursArchive, String cleFournisseur) {
        this.channel = channel;
        this.maintenantMs = maintenantMs;
        this.vuMs = vuMs;
        this.joursArchive = joursArchive;
        this.cleFournisseur = cleFournisseur;
    }
}
