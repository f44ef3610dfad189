/*
 * Pairs French text for the storage details screen with English text. It covers the help note,
 * measuring progress and errors, size units and totals, and labels for files, database tables and
 * data outside the app. Every row goes into one map when the class loads, and the getter returns
 * that same map on every call. The storage details description appears at two lengths, once plain
 * and once noting that the largest parts come first.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

/**
 * Final, with only static members, so the map exists from class initialisation onward.
 */
public final class EnReference0176Kt {
    /**
     * Each Pair is French first, English second, and placeholders keep their index and type in
     * both texts. Size units take a preformatted %1$s, so "1.2" gives "1.2 MB". The progress row
     * takes a part name and two integers, so "Pictures", 3, 9 gives "Measuring: Pictures (3 of
     * 9)". File counts use %1$d, so 27 gives "27 files", but row counts use %1$s, so grouped text
     * such as "12 345" fits. The last tidy-up row takes three %s values, all passed already
     * formatted. The -wal and -shm file suffixes stay untranslated.
     */
    private static final Map<String, String> EN_REFERENCE_0176 = Ranges.mapOf(new Pair("R\u00e9glages, Maintenance : \u00ab D\u00e9tail du stockage \u00bb, sous \u00ab Faire le m\u00e9nage maintenant \u00bb, montre ce que l\u2019appli garde sur la TV, partie par partie ; \u00ab Envoyer dans Messages \u00bb le note.",
            "Settings, Maintenance: \u201cStorage details\u201d, below \u201cTidy up now\u201d, shows what the app keeps on the TV, part by part; \u201cSend to Messages\u201d records it."),
            new Pair("D\u00e9tail du stockage", "Storage details"),
            new Pair("Ce que l\u2019appli garde sur la TV, partie par partie.", "What the app keeps on the TV, part by part."),
            new Pair("Ce que l\u2019appli garde sur la TV, partie par partie, les plus grosses d\u2019abord.", "What the app keeps on the TV, part by part, largest first."),
            new Pair("Une lecture est en cours : mesure impossible pour ne pas la g\u00eaner.", "Something is playing: measuring not possible so as not to disturb it."),
            new Pair("%1$s Ko", "%1$s KB"),
            new Pair("%1$s Mo", "%1$s MB"),
            new Pair("%1$s Go", "%1$s GB"),
            new Pair("Mesure en cours\u2026", "Measuring\u2026"),
            new Pair("Mesure en cours : %1$s (%2$d sur %3$d)", "Measuring: %1$s (%2$d of %3$d)"),
            new Pair("Mesure impossible sur cette TV.", "Measuring not possible on this TV."),
            new Pair("Total : %1$s", "Total: %1$s"),
            new Pair("Total", "Total"),
            new Pair("Dans la base :", "In the database:"),
            new Pair("place exacte de chaque table", "exact size of each table"),
            new Pair("nombre de lignes (place exacte indisponible sur cette TV)", "number of rows (exact size not available on this TV)"),
            new Pair("Place libre dans la base : %1$s", "Free space in the database: %1$s"),
            new Pair("Aucun rangement pour l\u2019instant.", "No tidy-up yet."),
            new Pair("Dernier rangement : %1$s, %2$s \u2192 %3$s", "Last tidy-up: %1$s, %2$s \u2192 %3$s"),
            new Pair("Hors de l\u2019appli", "Outside the app"),
            new Pair("Sauvegardes dans Documents : non lisibles sans autorisation.", "Backups in Documents: not readable without permission."),
            new Pair("Sauvegardes dans Documents", "Backups in Documents"),
            new Pair("Envoyer dans Messages", "Send to Messages"),
            new Pair("Envoy\u00e9 dans Messages.", "Sent to Messages."),
            new Pair("Fichiers", "Files"),
            new Pair("Base", "Database"),
            new Pair("Tables", "Tables"),
            new Pair("Base de l\u2019appli", "App database"),
            new Pair("Journal de la base (-wal)", "Database journal (-wal)"),
            new Pair("Journal de la base (-shm)", "Database journal (-shm)"),
            new Pair("Autre base : %1$s", "Other database: %1$s"),
            new Pair("Fichiers sans sauvegarde", "Files without backup"),
            new Pair("Dossier de l\u2019appli : %1$s", "App folder: %1$s"),
            new Pair("Sauvegardes internes", "Internal backups"),
            new Pair("Sous-titres t\u00e9l\u00e9charg\u00e9s", "Downloaded subtitles"),
            new Pair("Rapports d\u2019erreurs en attente", "Pending error reports"),
            new Pair("Fiches en attente", "Pending details"),
            new Pair("Liste du replay", "Replay list"),
            new Pair("%1$d fichiers", "%1$d files"),
            new Pair("Fichier : %1$s", "File: %1$s"),
            new Pair("Photos (cache)", "Pictures (cache)"),
            new Pair("Fichiers de guide t\u00e9l\u00e9charg\u00e9s", "Downloaded guide files"),
            new Pair("Tampon du replay", "Replay buffer"),
            new Pair("Listes t\u00e9l\u00e9charg\u00e9es (temporaires)", "Downloaded lists (temporary)"),
            new Pair("Cache : %1$s", "Cache: %1$s"),
            new Pair("Autres tables", "Other tables"),
            new Pair("absente", "missing"),
            new Pair("%1$s lignes", "%1$s rows"),
            new Pair("Guide : programmes affich\u00e9s", "Guide: programmes shown"),
            new Pair("Guide : cha\u00eenes", "Guide: channels"),
            new Pair("Guide : programmes re\u00e7us", "Guide: programmes received"),
            new Pair("Guide : liens des guides", "Guide: guide links"),
            new Pair("Liste TV : copie de travail", "TV list: working copy"),
            new Pair("Saisons", "Seasons"),
            new Pair("\u00c9pisodes (TMDB)", "Episodes (TMDB)"),
            new Pair("Acteurs des films et s\u00e9ries", "Actors of films and series"),
            new Pair("Photos des acteurs (adresses)", "Actor photos (addresses)"));

    /**
     * Returns the field itself rather than a copy, so every caller shares one map.
     */
    public static final Map<String, String> getEN_REFERENCE_0176() { return EN_REFERENCE_0176; }
}
