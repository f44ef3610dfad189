/*
 * Immutable value for one guide programme found by EmissionsGuide, carrying its moment, channel
 * item, display name, title, times and replay details.
 */
package com.quavolix.app.recherche;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.lofareplay.ReplayRepository;

// Une emission trouvee dans le guide par la recherche, avec sa chaine
// portee en `CatalogItem`.
public final class EmissionTrouvee {
    private final RegleEmission.Moment moment;
    private final CatalogItem chaine;
    private final String nomChaine;
    private final String titre;
    /**
     * Milliseconds: EmissionsGuide divides it by JOUR_MS to get a day index and compares the end
     * time with its maintenant value.
     */
    private final long debut;
    private final long fin;
    /**
     * Null whenever replay is null; otherwise the days left computed by
     * RegleEmission.joursRestants.
     */
    private final Integer joursRestants;
    /**
     * Null for programmes that have not ended yet, and for ended ones whose archive lookup failed.
     */
    private final ReplayRepository.ReplayChannel replay;

    public EmissionTrouvee(RegleEmission.Moment moment, CatalogItem chaine, String nomChaine, String titre, long debut, long fin, Integer joursRestants, ReplayRepository.ReplayChannel replay) {
        this.moment = moment;
        this.chaine = chaine;
        this.nomChaine = nomChaine;
        this.titre = titre;
        this.debut = debut;
        this.fin = fin;
        this.joursRestants = joursRestants;
        this.replay = replay;
    }

    public final CatalogItem getChaine() {
        return this.chaine;
    }

    public final long getDebut() {
        return this.debut;
    }

    public final long getFin() {
        return this.fin;
    }

    public final Integer getJoursRestants() {
        return this.joursRestants;
    }

    public final RegleEmission.Moment getMoment() {
        return this.moment;
    }

    public final String getNomChaine() {
        return this.nomChaine;
    }

    public final ReplayRepository.ReplayChannel getReplay() {
        return this.replay;
    }

    public final String getTitre() {
        return this.titre;
    }
}
