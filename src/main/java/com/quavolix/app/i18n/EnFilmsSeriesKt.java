/*
 * Builds one lookup table that pairs French interface text for the films and series screens with
 * its English wording. The French text comes first in each row and the English second. It covers
 * catalog loading, details, actors, episodes, playback buttons, filters and cleanup progress. A
 * base table is built first, then merged through Ranges.plus with three rows of cleanup progress.
 * Both steps run once, when the class is initialized. The result is exposed only through
 * getEN_FILMS_SERIES.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Keys keep their exact spelling, so texts that look alike are separate entries. "Acteurs" and
 * "Acteurs Films termines" are two keys, and so are "Année" and "Année  ▾" with its two spaces.
 * Unaccented "Series annulees" sits beside accented "Catalogue Séries…". The typographic
 * apostrophe in "L’épisode" sits beside the straight one in "Date d'ajout". Several keys share a
 * value: "Série" and "Séries" both give "Series".
 */
public final class EnFilmsSeriesKt {
    /**
     * Static fields are initialized in textual order, and the merged field below reads this one,
     * so this base table must stay declared first. Each value keeps its key's java.util.Formatter
     * positional specifiers with the same conversion letters. For example, "Connexion perdue :
     * nouvel essai %1$d sur %2$d…" with arguments 2 and 5 reads "Connection lost: retry 2 of 5…"
     * in English. In the same way, "▶ %1$s · S%2$s E%3$s" places three string arguments in the
     * same slots in both languages.
     */
    private static final Map<String, String> EN_FILMS_SERIES_1 = Ranges.mapOf(new Pair("Acteurs Films annules", "Movie actors cancelled"), new Pair("Acteurs Films termines", "Movie actors finished"), new Pair("Acteurs Series annules", "Series actors cancelled"), new Pair("Acteurs Series termines", "Series actors finished"), new Pair("Acteurs", "Cast"), new Pair("Ajout —", "Added —"), new Pair("Année  ·  aucune année connue", "Year  ·  no known year"), new Pair("Année  ▾", "Year  ▾"), new Pair("Langue  ▾", "Language  ▾"), new Pair("Langue", "Language"), new Pair("Toutes les langues", "All languages"), new Pair("Langue  ·  aucune langue reconnue", "Language  ·  none recognised"), new Pair("Connexion perdue : nouvel essai %1$d sur %2$d…", "Connection lost: retry %1$d of %2$d…"), new Pair("Année", "Year"), new Pair("Aucun acteur Films pour ce type de fournisseur", "No Movies actors for this provider type"), new Pair("Aucun acteur Series pour ce type de fournisseur", "No Series actors for this provider type"), new Pair("Aucun catalogue Films pour ce type de fournisseur", "No Movies catalog for this provider type"), new Pair("Aucun catalogue Series pour ce type de fournisseur", "No Series catalog for this provider type"), new Pair("Aucun detail Films pour ce type de fournisseur", "No Movies details for this provider type"), new Pair("Aucun detail Series pour ce type de fournisseur", "No Series details for this provider type"), new Pair("Aucun film dans cette liste", "No movies in this list"), new Pair("Aucun épisode disponible", "No episodes available"), new Pair("Aucune série dans cette liste", "No series in this list"), new Pair("Catalogue Films charge", "Movies catalog loaded"), new Pair("Catalogue Films…", "Movies catalog…"), new Pair("Catalogue Series charge", "Series catalog loaded"), new Pair("Catalogue Séries…", "Series catalog…"), new Pair("Catégories Films…", "Movie categories…"), new Pair("Catégories Séries…", "Series categories…"), new Pair("Chargement des films…", "Loading movies…"), new Pair("Chargement des saisons…", "Loading seasons…"), new Pair("Chargement des séries…", "Loading series…"), new Pair("Date d'ajout catalogue indisponible", "Catalog added date unavailable"), new Pair("Details Films annules", "Movies details cancelled"), new Pair("Details Films termines", "Movies details finished"), new Pair("Details Series annules", "Series details cancelled"), new Pair("Details Series termines", "Series details finished"), new Pair("Erreur acteurs Films", "Movies actors error"), new Pair("Erreur acteurs Series", "Series actors error"), new Pair("Erreur details Films", "Movies details error"), new Pair("Erreur details Series", "Series details error"), new Pair("Film", "Movie"), new Pair("Films annules", "Movies cancelled"), new Pair("Films", "Movies"), new Pair("Genre : Tous les films  ▾", "Genre: All movies  ▾"), new Pair("Genre : Toutes les séries  ▾", "Genre: All series  ▾"), new Pair("Genre", "Genre"), new Pair("Identifiant fournisseur manquant", "Provider username missing"), new Pair("Lire", "Play"), new Pair("Liste des épisodes", "Episode list"), new Pair("L’épisode précédent n’est plus disponible dans cette liste.", "The previous episode is no longer available in this list."), new Pair("Mot de passe fournisseur manquant", "Provider password missing"), new Pair("Nettoyage Films...", "Cleaning Movies..."), new Pair("Nettoyage Series...", "Cleaning Series..."), new Pair("Pays", "Country"), new Pair("Reprendre", "Resume"), new Pair("Revoir", "Watch again"), new Pair("Réalisation", "Director"), new Pair("Résumé en cours de chargement…", "Loading synopsis…"), new Pair("Résumé indisponible pour le moment.", "Synopsis unavailable for now."), new Pair("Résumé indisponible.", "Synopsis unavailable."), new Pair("Saisons indisponibles", "Seasons unavailable"), new Pair("Series annulees", "Series cancelled"), new Pair("Serveur fournisseur manquant", "Provider server missing"), new Pair("Sortie", "Release"), new Pair("Sélectionnez un film", "Select a movie"), new Pair("Sélectionnez une série", "Select a series"), new Pair("Série", "Series"), new Pair("Séries", "Series"), new Pair("Tous les films", "All movies"), new Pair("Toutes les années", "All years"), new Pair("Toutes les séries", "All series"), new Pair("Épisode indisponible", "Episode unavailable"), new Pair("↺  Depuis le début", "↺  From the beginning"), new Pair("▶  Lire", "▶  Play"), new Pair("▶  Reprendre", "▶  Resume"), new Pair("▶ Lire l’épisode", "▶ Play episode"), new Pair("♡  Favoris", "♡  Favorites"), new Pair("♥  Retirer", "♥  Remove"), new Pair("♥ Favoris", "♥ Favorites"), new Pair("✓ Vu", "✓ Watched"), new Pair("%1$d saison", "%1$d season"), new Pair("%1$d saisons", "%1$d seasons"), new Pair("%1$d épisode", "%1$d episode"), new Pair("%1$d épisodes", "%1$d episodes"), new Pair("%1$s  •  %2$d épisodes", "%1$s  •  %2$d episodes"), new Pair("Acteurs Films : %1$d / %2$d", "Movies actors: %1$d / %2$d"), new Pair("Acteurs Séries : %1$d / %2$d", "Series actors: %1$d / %2$d"), new Pair("Ajout %1$s", "Added %1$s"), new Pair("Ajouté au catalogue : %1$s", "Added to catalog: %1$s"), new Pair("Ajouté chez le fournisseur : %1$s", "Added by provider: %1$s"), new Pair("Catalogue Films : %1$d", "Movies catalog: %1$d"), new Pair("Catalogue Films pret : %1$d", "Movies catalog ready: %1$d"), new Pair("Catalogue Series pret : %1$d", "Series catalog ready: %1$d"), new Pair("Catalogue Séries : %1$d", "Series catalog: %1$d"), new Pair("Détails Films : %1$d / %2$d", "Movies details: %1$d / %2$d"), new Pair("Détails/saisons/épisodes : %1$d / %2$d", "Details/seasons/episodes: %1$d / %2$d"), new Pair("En cours · %1$s", "In progress · %1$s"), new Pair("Genre : %1$s  ▾", "Genre: %1$s  ▾"), new Pair("La série : %1$s", "The series: %1$s"), new Pair("MAJ %1$s", "Updated %1$s"), new Pair("Mise à jour catalogue : %1$s", "Catalog update: %1$s"), new Pair("Réalisation : %1$s", "Director: %1$s"), new Pair("Saison %1$s  ·  Épisode %2$s", "Season %1$s  ·  Episode %2$s"), new Pair("Saison %1$s · Ép. %2$s", "Season %1$s · Ep. %2$s"), new Pair("Téléchargement de la liste des films : %1$s", "Downloading the movie list: %1$s"), new Pair("Téléchargement de la liste des séries : %1$s", "Downloading the series list: %1$s"), new Pair("Version %1$s", "Version %1$s"), new Pair("Versions : %1$s", "Versions: %1$s"), new Pair("Épisode %1$s", "Episode %1$s"), new Pair("Épisodes · %1$s", "Episodes · %1$s"), new Pair("▶  Reprendre à %1$s", "▶  Resume at %1$s"), new Pair("▶ %1$s · S%2$s E%3$s", "▶ %1$s · S%2$s E%3$s"));
    // The base table merged with the cleanup progress strings.
    private static final Map<String, String> EN_FILMS_SERIES = Ranges.plus(EN_FILMS_SERIES_1, Ranges.mapOf(new Pair("Nettoyage des films retirés : %1$d / %2$d", "Cleaning removed movies: %1$d / %2$d"), new Pair("Nettoyage des séries retirées : %1$d / %2$d", "Cleaning removed series: %1$d / %2$d"), new Pair("Nettoyage des acteurs : %1$d / %2$d", "Cleaning actors: %1$d / %2$d")));

    /**
     * Returns the merged table, which holds every base row plus the three cleanup progress rows.
     * Every call returns the same instance, because the field is static final and assigned once.
     * Singular and plural forms such as "%1$d saison" and "%1$d saisons" are separate keys, so the
     * table never picks between them by count.
     */
    public static final Map<String, String> getEN_FILMS_SERIES() {
        // The base table EN_FILMS_SERIES_1 is private and has no getter, so only the merged table
        // leaves this class.
        return EN_FILMS_SERIES;
    }
}
