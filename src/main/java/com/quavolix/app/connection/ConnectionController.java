/*
 * Thin layer behind the connection form. Validation and cancelling go to ConnectionRepository,
 * while listing, activating, loading and saving profiles go to ProfileStore. saveOrExplain turns a
 * failure to save into text the form can show.
 */
package com.quavolix.app.connection;

import com.quavolix.app.data.ProfileStore;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.security.SecretBoxUnavailableException;

import java.util.List;

import unnamed.ErreurImpossible;

/**
 * Regroupe les opérations que le formulaire porte directement
 * (valider, activer, enregistrer, relire, annuler l'essai en cours).
 */
public final class ConnectionController {

    private final ConnectionRepository repository;
    private final ProfileStore profileStore;

    public ConnectionController(
            final ConnectionRepository repository,
            final ProfileStore profileStore) {
        this.repository = repository;
        this.profileStore = profileStore;
    }

    /**
     * Valide une connexion selon son type, en appelant uniquement le
     * contrôle de ce type.
     */
    public ConnectionResult connect(
            final ConnectionType type,
            final String displayName,
            final String serverUrl,
            final String username,
            final String password,
            final String playlistUrl) {
        // Only the check for the given type runs; fields belonging to the other type are ignored.
        if (type == ConnectionType.M3U) {
            return repository.validateM3u(
                    displayName,
                    playlistUrl
            );
        } else if (type == ConnectionType.XTREAM) {
            return repository.validateXtream(
                    displayName,
                    serverUrl,
                    username,
                    password);
        } else {
            // Unreachable with the two enum values; the null return only follows if impossible()
            // returns.
            ErreurImpossible.throwNoBranch();
            return null;
        }
    }

    /**
     * Stops the validation under way, if any, in the repository.
     */
    public void cancelActiveRequest() {
        repository.cancelActiveRequest();
    }

    public List<ProfileStore.ProviderEntry> savedProviders() {
        return profileStore.list();
    }

    public ConnectionProfile activateProvider(final long providerId) {
        return profileStore.activate(providerId);
    }

    public ConnectionProfile loadSavedProfile() {
        return profileStore.load();
    }

    /**
     * Enregistre le profil de la connexion validée. Un coffre de clés
     * indisponible devient une explication utilisable plutôt qu'un
     * plantage ; null si l'enregistrement a réussi.
     */
    public String saveOrExplain(final ConnectionProfile profile) {
        // A null result means saved; any non-null result is text to show. Exceptions other than
        // SecretBoxUnavailableException propagate.
        try {
            profileStore.save(profile);
            return null;
        } catch (SecretBoxUnavailableException e) {
            // The exception's message is used as a key to translate.
            String message = e.getMessage();
            String trouve;
            if (message == null) {
                trouve = null;
            } else {
                trouve = Tr.INSTANCE.t(
                        message
                );
            }
            // With no message, or no translation, the standard key-vault text is returned instead.
            final String trouveNonNul = trouve == null ? Tr.INSTANCE.t(
                    "Le coffre de clés de la TV est indisponible : le fournisseur n’a pas été enregistré."
            ) : trouve;
            return trouveNonNul;
        }
    }
}
