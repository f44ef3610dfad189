/*
 * A stateless singleton with two helpers for the page: one looks up a connection profile's
 * provider key through FilmRepository.ProviderKeys, the other gives the highest quality rank
 * allowed.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.film.VersionChoice;
import com.quavolix.app.petitebox.PetiteBox;
import com.quavolix.app.settings.SettingsStore;

/**
 * Outils de la fiche : la clé du fournisseur d'un profil et le rang maximal
 * de qualité permis par la PetiteBox.
 */
public final class OutilsFiche {
    public static final OutilsFiche INSTANCE = new OutilsFiche();

    private OutilsFiche() {
    }

    // La clé du fournisseur du profil de connexion.
    public final String fournisseur(ConnectionProfile profil) {
        return FilmRepository.Companion.providerKeyOf(profil);
    }

    // Le rang maximal de qualité permis par la limite (PetiteBox).
    public static final int rangMax(SettingsStore.FilmQualityLimit surface, boolean multiVersion) {
        // This takes two steps: PetiteBox turns the quality limit and the multi-version flag into
        // a film limit, and VersionChoice then turns that limit into a maximal rank.
        return VersionChoice.INSTANCE.maxRank(PetiteBox.INSTANCE.limiteFilm(surface, multiVersion));
    }
}
