/*
 * Gives English text for catalogue import, provider sync and TMDB status messages through a static
 * map that is built once at class initialisation and never reassigned. Keys here use the
 * typographic apostrophe, as in "Date d’ajout", so a lookup written with a plain apostrophe would
 * not find them.
 */
package com.quavolix.app.i18n;

import unnamed.Ranges;
import kotlin.Pair;

/**
 * English translations of the data / sync messages, keyed by the French source text.
 */
public final class EnDataKt {

    /* ───────────── ENGLISH (en) ───────────── */
    private static final java.util.Map<String, String> EN_DATA = Ranges.mapOf(
                    new kotlin.Pair("Ajouté chez le fournisseur : %1$s", "Added by the provider: %1$s"),
                    new kotlin.Pair("Date d’ajout non communiquée", "Date added not provided"),
                    new kotlin.Pair("Catalogue local prêt", "Local catalog ready"),
                    new kotlin.Pair("Catégories %1$s…", "%1$s categories…"),
                    new kotlin.Pair("Catalogue %1$s…", "%1$s catalog…"),
                    new kotlin.Pair("Lecture de la playlist M3U…", "Reading M3U playlist…"),
                    new kotlin.Pair("Import M3U • %1$d entrées", "M3U import • %1$d entries"),
                    new kotlin.Pair("films", "movies"),
                    new kotlin.Pair("séries", "series"),
                    new kotlin.Pair("Accès fournisseur refusé", "Provider access denied"),
                    new kotlin.Pair("Catalogue fournisseur introuvable", "Provider catalog not found"),
                    new kotlin.Pair("Délai de synchronisation dépassé", "Sync timed out"),
                    new kotlin.Pair("Serveur fournisseur introuvable", "Provider server not found"),
                    new kotlin.Pair("Erreur fournisseur : %1$s", "Provider error: %1$s"),
                    new kotlin.Pair("Synchronisation impossible", "Sync failed"),
                    new kotlin.Pair("Listes", "Lists"),
                    new kotlin.Pair("Flux vidéo", "Video streams"),
                    new kotlin.Pair("Désactivé", "Disabled"),
                    new kotlin.Pair("Aucune clé TMDB", "No TMDB key"),
                    new kotlin.Pair("En attente (mise à jour ou fournisseur en cours)", "Waiting (update or provider in progress)"),
                    new kotlin.Pair("Remise des fiches sauvegardées…", "Restoring saved details…"),
                    new kotlin.Pair("En cours", "In progress"),
                    new kotlin.Pair("TMDB injoignable : nouvel essai dans 5 minutes", "TMDB unreachable: retrying in 5 minutes"),
                    new kotlin.Pair("Clé TMDB refusée : vérifiez-la", "TMDB key rejected: please check it"),
                    new kotlin.Pair("À jour", "Up to date"),
                    new kotlin.Pair("Ce produit utilise l’API TMDB mais n’est ni approuvé ni certifié par TMDB.", "This product uses the TMDB API but is not endorsed or certified by TMDB."));

    /**
     * Positional specifiers let the English wording move the argument: "Catégories %1$s…" puts it
     * after the word, while "%1$s categories…" puts it first, and both still read argument 1.
     * "Import M3U • %1$d entrées" uses %d, so its argument must stay an integer; 42 gives "M3U
     * import • 42 entries".
     */
    public static final java.util.Map<String, String> getEN_DATA() {
        // Returns the shared static map itself. The five minutes in the TMDB retry message is
        // literal text in both key and value, not a placeholder, so a different delay means
        // changing both strings together.
        return EN_DATA;
    }
}
