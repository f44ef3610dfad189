/*
 * Gives English text for catalogue import, provider sync and TMDB status messages through a static
 * map that is built once at class initialisation and never reassigned. Keys here use the
 * typographic apostrophe, as in "Date d’ajout", so a lookup written with a plain apostrophe would
 * not find them.
 */
package com.quavolix.app.i18n;

import unnamed.Ranges;

/**
 * English translations of the data / sync messages, keyed by the French source text.
 */
public final class EnDataKt {

    /* ───────────── ENGLISH (en) ───────────── */
    private static final java.util.Map<String, String> EN_DATA = Ranges.mapOf(
                    new unnamed.AideRow("Ajouté chez le fournisseur : %1$s", "Added by the provider: %1$s"),
                    new unnamed.AideRow("Date d’ajout non communiquée", "Date added not provided"),
                    new unnamed.AideRow("Catalogue local prêt", "Local catalog ready"),
                    new unnamed.AideRow("Catégories %1$s…", "%1$s categories…"),
                    new unnamed.AideRow("Catalogue %1$s…", "%1$s catalog…"),
                    new unnamed.AideRow("Lecture de la playlist M3U…", "Reading M3U playlist…"),
                    new unnamed.AideRow("Import M3U • %1$d entrées", "M3U import • %1$d entries"),
                    new unnamed.AideRow("films", "movies"),
                    new unnamed.AideRow("séries", "series"),
                    new unnamed.AideRow("Accès fournisseur refusé", "Provider access denied"),
                    new unnamed.AideRow("Catalogue fournisseur introuvable", "Provider catalog not found"),
                    new unnamed.AideRow("Délai de synchronisation dépassé", "Sync timed out"),
                    new unnamed.AideRow("Serveur fournisseur introuvable", "Provider server not found"),
                    new unnamed.AideRow("Erreur fournisseur : %1$s", "Provider error: %1$s"),
                    new unnamed.AideRow("Synchronisation impossible", "Sync failed"),
                    new unnamed.AideRow("Listes", "Lists"),
                    new unnamed.AideRow("Flux vidéo", "Video streams"),
                    new unnamed.AideRow("Désactivé", "Disabled"),
                    new unnamed.AideRow("Aucune clé TMDB", "No TMDB key"),
                    new unnamed.AideRow("En attente (mise à jour ou fournisseur en cours)", "Waiting (update or provider in progress)"),
                    new unnamed.AideRow("Remise des fiches sauvegardées…", "Restoring saved details…"),
                    new unnamed.AideRow("En cours", "In progress"),
                    new unnamed.AideRow("TMDB injoignable : nouvel essai dans 5 minutes", "TMDB unreachable: retrying in 5 minutes"),
                    new unnamed.AideRow("Clé TMDB refusée : vérifiez-la", "TMDB key rejected: please check it"),
                    new unnamed.AideRow("À jour", "Up to date"),
                    new unnamed.AideRow("Ce produit utilise l’API TMDB mais n’est ni approuvé ni certifié par TMDB.", "This product uses the TMDB API but is not endorsed or certified by TMDB."));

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
