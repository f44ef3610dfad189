/*
 * Gathers the English for the search, favourites, history and evening-suggestion screens into one
 * map. Two halves are built separately at class load, each by Ranges.mapOf from AideRow pairs of
 * French and English text, and Ranges.plus then joins them into EN_SEARCH. Only that combined map
 * is exposed, since the halves are private and the getter returns EN_SEARCH alone.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.AideRow;
import unnamed.Ranges;

/**
 * The class holds no instance state and every member is static, so each map is built exactly once,
 * when the class first initialises.
 */
public final class EnSearchKt {
    /**
     * This first half covers search prompts and progress lines, result section headings, singular
     * and plural nouns, TMDB filmography notes, favourites tabs and programme-start reminders.
     * Singular and plural are separate keys, such as "film" and "films". Multi-argument entries
     * keep their argument order in English, so "Recherche de « %1$s »…  %2$d %%" with "alien" and
     * 40 gives "Searching for “alien”…  40 %". Guillemets become curly quotes in the English, and
     * keys with escaped surrogate pairs match only if both halves of each pair are present.
     */
    private static final Map<String, String> EN_SEARCH_1 = Ranges.mapOf(new AideRow("Recherche", "Search"), new AideRow("\ud83d\udd0d  Titre, acteur, année ou chaîne…", "\ud83d\udd0d  Title, actor, year or channel…"), new AideRow("\ud83d\udd0d  RECHERCHER", "\ud83d\udd0d  SEARCH"), new AideRow("Dernière recherche : « %1$s ». OK ou RECHERCHER pour la relancer.", "Last search: “%1$s”. Press OK or SEARCH to run it again."), new AideRow("Continuez à taper : les résultats s’affichent pendant la frappe.", "Keep typing: results appear as you type."), new AideRow("Tapez un titre (même incomplet), un acteur, une année ou une chaîne : les résultats s’affichent pendant la frappe.", "Type a title (even a partial one), an actor, a year or a channel: results appear as you type."), new AideRow("Reprendre", "Resume"), new AideRow("Favoris pas encore vus", "Favorites not watched yet"), new AideRow("Chaînes favorites", "Favorite channels"), new AideRow("Derniers films ajoutés", "Latest movies added"), new AideRow("Dernières séries ajoutées", "Latest series added"), new AideRow("%1$d %% vu", "%1$d %% watched"), new AideRow("Tapez au moins %1$d lettres.", "Type at least %1$d letters."), new AideRow("Recherche de « %1$s »…", "Searching for “%1$s”…"), new AideRow("Recherche de « %1$s »… le catalogue se met à jour, la recherche reprendra dès qu’il aura fini.", "Searching for “%1$s”… the catalogue is updating, search will resume as soon as it is done."), new AideRow("Recherche de « %1$s »…  %2$d %%", "Searching for “%1$s”…  %2$d %%"), new AideRow("Recherche indisponible : le catalogue local n'a pas pu être lu.", "Search unavailable: the local catalog could not be read."), new AideRow("Affichage des résultats impossible. Réessayez avec une recherche plus précise.", "Unable to display the results. Try a more specific search."), new AideRow("Aucun résultat pour « %1$s »", "No results for “%1$s”"), new AideRow("« %1$s » : ", "“%1$s”: "), new AideRow("  ·  derniers ajoutés en premier", "  ·  latest added first"), new AideRow(" (précisez pour tout voir)", " (refine your search to see everything)"), new AideRow("Chaînes TV", "TV channels"), new AideRow("Acteurs", "Actors"), new AideRow("Films", "Movies"), new AideRow("Séries", "Series"), new AideRow("via TMDB", "via TMDB"), new AideRow("film", "movie"), new AideRow("films", "movies"), new AideRow("série", "series"), new AideRow("séries", "series"), new AideRow("chaîne", "channel"), new AideRow("chaînes", "channels"), new AideRow("acteur", "actor"), new AideRow("acteurs", "actors"), new AideRow("titre", "title"), new AideRow("titres", "titles"), new AideRow("maj", "upd."), new AideRow("ajout", "added"), new AideRow("Recherche dans le catalogue…", "Searching the catalog…"), new AideRow("  ·  recherche de la filmographie TMDB…", "  ·  looking up the TMDB filmography…"), new AideRow("  ·  filmographie TMDB indisponible", "  ·  TMDB filmography unavailable"), new AideRow("  ·  dont %1$d trouvés grâce à TMDB", "  ·  including %1$d found thanks to TMDB"), new AideRow("  ·  filmographie TMDB vérifiée", "  ·  TMDB filmography checked"), new AideRow("Catalogue local illisible pour le moment.", "The local catalog cannot be read right now."), new AideRow("Affichage impossible.", "Unable to display."), new AideRow("Aucun titre de cet acteur trouvé dans le catalogue.", "No title with this actor found in the catalog."), new AideRow("Dans le catalogue : %1$s · %2$s  ·  derniers ajoutés en premier%3$s", "In the catalog: %1$s · %2$s  ·  latest added first%3$s"), new AideRow("Favoris", "Favorites"), new AideRow("TV  (%1$d)", "TV  (%1$d)"), new AideRow("Films  (%1$d)", "Movies  (%1$d)"), new AideRow("Séries  (%1$d)", "Series  (%1$d)"), new AideRow("Aucune chaîne favorite", "No favorite channels"), new AideRow("Aucun film favori", "No favorite movies"), new AideRow("Aucune série favorite", "No favorite series"), new AideRow("Commence à %1$s sur %2$s.", "Starts at %1$s on %2$s."), new AideRow("A commencé à %1$s sur %2$s.", "Started at %1$s on %2$s."), new AideRow("Regarder maintenant", "Watch now"), new AideRow("Ignorer", "Dismiss"));
    /**
     * This second half covers history, watch and resume buttons, and the evening suggestions. Some
     * keys differ from first-half keys only by capital letter, such as "Film" here and "film"
     * there, and they stay separate entries because map lookups compare exact strings. Counts use
     * separate keys, so "%1$d saisons" with 3 gives "3 seasons", while "%1$d saison" serves the
     * singular. "Aujourd'hui %1$s" uses a straight apostrophe, unlike most keys, so the lookup
     * text must use one too.
     */
    private static final Map<String, String> EN_SEARCH_2 = Ranges.mapOf(new AideRow("Historique", "History"), new AideRow("Les %1$d derniers contenus visionnés", "The last %1$d items you watched"), new AideRow("TV", "TV"), new AideRow("dernières chaînes regardées", "last channels watched"), new AideRow("derniers films", "latest movies"), new AideRow("dernières séries", "latest series"), new AideRow("Aucun historique.", "No history."), new AideRow("Retour à la vignette", "Back to the tile"), new AideRow("Retirer", "Remove"), new AideRow("▣  TV", "▣  TV"), new AideRow("▤  Film", "▤  Movie"), new AideRow("▱  Série", "▱  Series"), new AideRow("Regarder", "Watch"), new AideRow("Lire", "Play"), new AideRow("Dernier visionnage : %1$s", "Last watched: %1$s"), new AideRow(" · ouvert %1$d fois", " · opened %1$d times"), new AideRow("Aucun contenu", "No content"), new AideRow("Les contenus visionnés apparaîtront ici.", "Items you have watched will appear here."), new AideRow("Aujourd'hui %1$s", "Today %1$s"), new AideRow("Hier %1$s", "Yesterday %1$s"), new AideRow("TV • Chaîne", "TV • Channel"), new AideRow("Dernière chaîne regardée.", "Last channel watched."), new AideRow("▶  Regarder", "▶  Watch"), new AideRow("▶  Reprendre", "▶  Resume"), new AideRow("▶  Lire", "▶  Play"), new AideRow("Film", "Movie"), new AideRow("Série", "Series"), new AideRow("Film récemment visionné.", "Recently watched movie."), new AideRow("Série récemment visionnée.", "Recently watched series."), new AideRow("%1$d saison", "%1$d season"), new AideRow("%1$d saisons", "%1$d seasons"), new AideRow("Ce soir", "Tonight"), new AideRow("%1$s · choisi d’après vos goûts (films, séries, recherches, émissions regardées)", "%1$s · picked from your tastes (movies, series, searches, shows watched)"), new AideRow("Préparation…", "Preparing…"), new AideRow("Pas encore assez d’éléments pour vous proposer quelque chose. Regardez quelques films, séries ou émissions, puis revenez.", "Not enough information yet to suggest anything. Watch a few movies, series or shows, then come back."), new AideRow("\ud83c\udfac  Le film du soir", "\ud83c\udfac  Tonight's movie"), new AideRow("\ud83d\udcfa  La série du soir", "\ud83d\udcfa  Tonight's series"), new AideRow("\ud83d\udce1  À la TV ce soir", "\ud83d\udce1  On TV tonight"), new AideRow("OK : reprendre", "OK: resume"), new AideRow("OK : voir la fiche", "OK: view details"), new AideRow("● En cours · OK : regarder", "● On now · OK: watch"), new AideRow("\ud83d\udd14 Rappel programmé · OK : annuler", "\ud83d\udd14 Reminder set · OK: cancel"), new AideRow("OK : me prévenir à %1$s", "OK: remind me at %1$s"), new AideRow("Votre série en cours", "Your series in progress"), new AideRow("Reprendre · %1$s", "Resume · %1$s"), new AideRow("Avec %1$s", "With %1$s"), new AideRow("De %1$s", "By %1$s"), new AideRow("Parce que vous avez aimé « %1$s »", "Because you liked “%1$s”"), new AideRow("D’après vos recherches", "Based on your searches"), new AideRow("Vous aimez : %1$s", "You like: %1$s"), new AideRow("Nouveauté bien notée", "Well-rated new release"), new AideRow("Vous regardez souvent « %1$s »", "You often watch “%1$s”"), new AideRow("Votre rendez-vous du %1$s", "Your regular %1$s show"), new AideRow("Vous l’avez aimé dans le catalogue", "You liked it in the catalog"), new AideRow("Sur votre chaîne", "On your channel"));
    /**
     * This field must stay below EN_SEARCH_1 and EN_SEARCH_2, because static fields initialise in
     * textual order; placed above them, it would hand Ranges.plus two nulls at class load. The two
     * halves share no exact key.
     */
    private static final Map<String, String> EN_SEARCH = Ranges.plus(EnSearchKt.EN_SEARCH_1, EnSearchKt.EN_SEARCH_2);

    /**
     * Returns the combined map built once at class load, so repeated calls give the same instance.
     */
    public static final Map<String, String> getEN_SEARCH() {
        return EN_SEARCH;
    }
}
