/*
 * Gathers the English for the search, favourites, history and evening-suggestion screens into one
 * map. Two halves are built separately at class load, each by Ranges.mapOf from Pair pairs of
 * French and English text, and Ranges.plus then joins them into EN_SEARCH. Only that combined map
 * is exposed, since the halves are private and the getter returns EN_SEARCH alone.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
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
    private static final Map<String, String> EN_SEARCH_1 = Ranges.mapOf(new Pair("Recherche", "Search"), new Pair("\ud83d\udd0d  Titre, acteur, année ou chaîne…", "\ud83d\udd0d  Title, actor, year or channel…"), new Pair("\ud83d\udd0d  RECHERCHER", "\ud83d\udd0d  SEARCH"), new Pair("Dernière recherche : « %1$s ». OK ou RECHERCHER pour la relancer.", "Last search: “%1$s”. Press OK or SEARCH to run it again."), new Pair("Continuez à taper : les résultats s’affichent pendant la frappe.", "Keep typing: results appear as you type."), new Pair("Tapez un titre (même incomplet), un acteur, une année ou une chaîne : les résultats s’affichent pendant la frappe.", "Type a title (even a partial one), an actor, a year or a channel: results appear as you type."), new Pair("Reprendre", "Resume"), new Pair("Favoris pas encore vus", "Favorites not watched yet"), new Pair("Chaînes favorites", "Favorite channels"), new Pair("Derniers films ajoutés", "Latest movies added"), new Pair("Dernières séries ajoutées", "Latest series added"), new Pair("%1$d %% vu", "%1$d %% watched"), new Pair("Tapez au moins %1$d lettres.", "Type at least %1$d letters."), new Pair("Recherche de « %1$s »…", "Searching for “%1$s”…"), new Pair("Recherche de « %1$s »… le catalogue se met à jour, la recherche reprendra dès qu’il aura fini.", "Searching for “%1$s”… the catalogue is updating, search will resume as soon as it is done."), new Pair("Recherche de « %1$s »…  %2$d %%", "Searching for “%1$s”…  %2$d %%"), new Pair("Recherche indisponible : le catalogue local n'a pas pu être lu.", "Search unavailable: the local catalog could not be read."), new Pair("Affichage des résultats impossible. Réessayez avec une recherche plus précise.", "Unable to display the results. Try a more specific search."), new Pair("Aucun résultat pour « %1$s »", "No results for “%1$s”"), new Pair("« %1$s » : ", "“%1$s”: "), new Pair("  ·  derniers ajoutés en premier", "  ·  latest added first"), new Pair(" (précisez pour tout voir)", " (refine your search to see everything)"), new Pair("Chaînes TV", "TV channels"), new Pair("Acteurs", "Actors"), new Pair("Films", "Movies"), new Pair("Séries", "Series"), new Pair("via TMDB", "via TMDB"), new Pair("film", "movie"), new Pair("films", "movies"), new Pair("série", "series"), new Pair("séries", "series"), new Pair("chaîne", "channel"), new Pair("chaînes", "channels"), new Pair("acteur", "actor"), new Pair("acteurs", "actors"), new Pair("titre", "title"), new Pair("titres", "titles"), new Pair("maj", "upd."), new Pair("ajout", "added"), new Pair("Recherche dans le catalogue…", "Searching the catalog…"), new Pair("  ·  recherche de la filmographie TMDB…", "  ·  looking up the TMDB filmography…"), new Pair("  ·  filmographie TMDB indisponible", "  ·  TMDB filmography unavailable"), new Pair("  ·  dont %1$d trouvés grâce à TMDB", "  ·  including %1$d found thanks to TMDB"), new Pair("  ·  filmographie TMDB vérifiée", "  ·  TMDB filmography checked"), new Pair("Catalogue local illisible pour le moment.", "The local catalog cannot be read right now."), new Pair("Affichage impossible.", "Unable to display."), new Pair("Aucun titre de cet acteur trouvé dans le catalogue.", "No title with this actor found in the catalog."), new Pair("Dans le catalogue : %1$s · %2$s  ·  derniers ajoutés en premier%3$s", "In the catalog: %1$s · %2$s  ·  latest added first%3$s"), new Pair("Favoris", "Favorites"), new Pair("TV  (%1$d)", "TV  (%1$d)"), new Pair("Films  (%1$d)", "Movies  (%1$d)"), new Pair("Séries  (%1$d)", "Series  (%1$d)"), new Pair("Aucune chaîne favorite", "No favorite channels"), new Pair("Aucun film favori", "No favorite movies"), new Pair("Aucune série favorite", "No favorite series"), new Pair("Commence à %1$s sur %2$s.", "Starts at %1$s on %2$s."), new Pair("A commencé à %1$s sur %2$s.", "Started at %1$s on %2$s."), new Pair("Regarder maintenant", "Watch now"), new Pair("Ignorer", "Dismiss"));
    /**
     * This second half covers history, watch and resume buttons, and the evening suggestions. Some
     * keys differ from first-half keys only by capital letter, such as "Film" here and "film"
     * there, and they stay separate entries because map lookups compare exact strings. Counts use
     * separate keys, so "%1$d saisons" with 3 gives "3 seasons", while "%1$d saison" serves the
     * singular. "Aujourd'hui %1$s" uses a straight apostrophe, unlike most keys, so the lookup
     * text must use one too.
     */
    private static final Map<String, String> EN_SEARCH_2 = Ranges.mapOf(new Pair("Historique", "History"), new Pair("Les %1$d derniers contenus visionnés", "The last %1$d items you watched"), new Pair("TV", "TV"), new Pair("dernières chaînes regardées", "last channels watched"), new Pair("derniers films", "latest movies"), new Pair("dernières séries", "latest series"), new Pair("Aucun historique.", "No history."), new Pair("Retour à la vignette", "Back to the tile"), new Pair("Retirer", "Remove"), new Pair("▣  TV", "▣  TV"), new Pair("▤  Film", "▤  Movie"), new Pair("▱  Série", "▱  Series"), new Pair("Regarder", "Watch"), new Pair("Lire", "Play"), new Pair("Dernier visionnage : %1$s", "Last watched: %1$s"), new Pair(" · ouvert %1$d fois", " · opened %1$d times"), new Pair("Aucun contenu", "No content"), new Pair("Les contenus visionnés apparaîtront ici.", "Items you have watched will appear here."), new Pair("Aujourd'hui %1$s", "Today %1$s"), new Pair("Hier %1$s", "Yesterday %1$s"), new Pair("TV • Chaîne", "TV • Channel"), new Pair("Dernière chaîne regardée.", "Last channel watched."), new Pair("▶  Regarder", "▶  Watch"), new Pair("▶  Reprendre", "▶  Resume"), new Pair("▶  Lire", "▶  Play"), new Pair("Film", "Movie"), new Pair("Série", "Series"), new Pair("Film récemment visionné.", "Recently watched movie."), new Pair("Série récemment visionnée.", "Recently watched series."), new Pair("%1$d saison", "%1$d season"), new Pair("%1$d saisons", "%1$d seasons"), new Pair("Ce soir", "Tonight"), new Pair("%1$s · choisi d’après vos goûts (films, séries, recherches, émissions regardées)", "%1$s · picked from your tastes (movies, series, searches, shows watched)"), new Pair("Préparation…", "Preparing…"), new Pair("Pas encore assez d’éléments pour vous proposer quelque chose. Regardez quelques films, séries ou émissions, puis revenez.", "Not enough information yet to suggest anything. Watch a few movies, series or shows, then come back."), new Pair("\ud83c\udfac  Le film du soir", "\ud83c\udfac  Tonight's movie"), new Pair("\ud83d\udcfa  La série du soir", "\ud83d\udcfa  Tonight's series"), new Pair("\ud83d\udce1  À la TV ce soir", "\ud83d\udce1  On TV tonight"), new Pair("OK : reprendre", "OK: resume"), new Pair("OK : voir la fiche", "OK: view details"), new Pair("● En cours · OK : regarder", "● On now · OK: watch"), new Pair("\ud83d\udd14 Rappel programmé · OK : annuler", "\ud83d\udd14 Reminder set · OK: cancel"), new Pair("OK : me prévenir à %1$s", "OK: remind me at %1$s"), new Pair("Votre série en cours", "Your series in progress"), new Pair("Reprendre · %1$s", "Resume · %1$s"), new Pair("Avec %1$s", "With %1$s"), new Pair("De %1$s", "By %1$s"), new Pair("Parce que vous avez aimé « %1$s »", "Because you liked “%1$s”"), new Pair("D’après vos recherches", "Based on your searches"), new Pair("Vous aimez : %1$s", "You like: %1$s"), new Pair("Nouveauté bien notée", "Well-rated new release"), new Pair("Vous regardez souvent « %1$s »", "You often watch “%1$s”"), new Pair("Votre rendez-vous du %1$s", "Your regular %1$s show"), new Pair("Vous l’avez aimé dans le catalogue", "You liked it in the catalog"), new Pair("Sur votre chaîne", "On your channel"));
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
