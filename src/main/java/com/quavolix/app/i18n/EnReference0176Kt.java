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
import unnamed.AideRow;

/**
 * Final, with only static members, so the map exists from class initialisation onward.
 */
public final class EnReference0176Kt {
    /**
     * Each AideRow is French first, English second, and placeholders keep their index and type in
     * both texts. Size units take a preformatted %1$s, so "1.2" gives "1.2 MB". The progress row
     * takes a part name and two integers, so "Pictures", 3, 9 gives "Measuring: Pictures (3 of
     * 9)". File counts use %1$d, so 27 gives "27 files", but row counts use %1$s, so grouped text
     * such as "12 345" fits. The last tidy-up row takes three %s values, all passed already
     * formatted. The -wal and -shm file suffixes stay untranslated.
     */
    private static final Map<String, String> EN_REFERENCE_0176 = Ranges.mapOf(new AideRow("R\u00e9glages, Maintenance : \u00ab D\u00e9tail du stockage \u00bb, sous \u00ab Faire le m\u00e9nage maintenant \u00bb, montre ce que l\u2019appli garde sur la TV, partie par partie ; \u00ab Envoyer dans Messages \u00bb le note.",
            "Settings, Maintenance: \u201cStorage details\u201d, below \u201cTidy up now\u201d, shows what the app keeps on the TV, part by part; \u201cSend to Messages\u201d records it."),
            new AideRow("D\u00e9tail du stockage", "Storage details"),
            new AideRow("Ce que l\u2019appli garde sur la TV, partie par partie.", "What the app keeps on the TV, part by part."),
            new AideRow("Ce que l\u2019appli garde sur la TV, partie par partie, les plus grosses d\u2019abord.", "What the app keeps on the TV, part by part, largest first."),
            new AideRow("Une lecture est en cours : mesure impossible pour ne pas la g\u00eaner.", "Something is playing: measuring not possible so as not to disturb it."),
            new AideRow("%1$s Ko", "%1$s KB"),
            new AideRow("%1$s Mo", "%1$s MB"),
            new AideRow("%1$s Go", "%1$s GB"),
            new AideRow("Mesure en cours\u2026", "Measuring\u2026"),
            new AideRow("Mesure en cours : %1$s (%2$d sur %3$d)", "Measuring: %1$s (%2$d of %3$d)"),
            new AideRow("Mesure impossible sur cette TV.", "Measuring not possible on this TV."),
            new AideRow("Total : %1$s", "Total: %1$s"),
            new AideRow("Total", "Total"),
            new AideRow("Dans la base :", "In the database:"),
            new AideRow("place exacte de chaque table", "exact size of each table"),
            new AideRow("nombre de lignes (place exacte indisponible sur cette TV)", "number of rows (exact size not available on this TV)"),
            new AideRow("Place libre dans la base : %1$s", "Free space in the database: %1$s"),
            new AideRow("Aucun rangement pour l\u2019instant.", "No tidy-up yet."),
            new AideRow("Dernier rangement : %1$s, %2$s \u2192 %3$s", "Last tidy-up: %1$s, %2$s \u2192 %3$s"),
            new AideRow("Hors de l\u2019appli", "Outside the app"),
            new AideRow("Sauvegardes dans Documents : non lisibles sans autorisation.", "Backups in Documents: not readable without permission."),
            new AideRow("Sauvegardes dans Documents", "Backups in Documents"),
            new AideRow("Envoyer dans Messages", "Send to Messages"),
            new AideRow("Envoy\u00e9 dans Messages.", "Sent to Messages."),
            new AideRow("Fichiers", "Files"),
            new AideRow("Base", "Database"),
            new AideRow("Tables", "Tables"),
            new AideRow("Base de l\u2019appli", "App database"),
            new AideRow("Journal de la base (-wal)", "Database journal (-wal)"),
            new AideRow("Journal de la base (-shm)", "Database journal (-shm)"),
            new AideRow("Autre base : %1$s", "Other database: %1$s"),
            new AideRow("Fichiers sans sauvegarde", "Files without backup"),
            new AideRow("Dossier de l\u2019appli : %1$s", "App folder: %1$s"),
            new AideRow("Sauvegardes internes", "Internal backups"),
            new AideRow("Sous-titres t\u00e9l\u00e9charg\u00e9s", "Downloaded subtitles"),
            new AideRow("Rapports d\u2019erreurs en attente", "Pending error reports"),
            new AideRow("Fiches en attente", "Pending details"),
            new AideRow("Liste du replay", "Replay list"),
            new AideRow("%1$d fichiers", "%1$d files"),
            new AideRow("Fichier : %1$s", "File: %1$s"),
            new AideRow("Photos (cache)", "Pictures (cache)"),
            new AideRow("Fichiers de guide t\u00e9l\u00e9charg\u00e9s", "Downloaded guide files"),
            new AideRow("Tampon du replay", "Replay buffer"),
            new AideRow("Listes t\u00e9l\u00e9charg\u00e9es (temporaires)", "Downloaded lists (temporary)"),
            new AideRow("Cache : %1$s", "Cache: %1$s"),
            new AideRow("Autres tables", "Other tables"),
            new AideRow("absente", "missing"),
            new AideRow("%1$s lignes", "%1$s rows"),
            new AideRow("Guide : programmes affich\u00e9s", "Guide: programmes shown"),
            new AideRow("Guide : cha\u00eenes", "Guide: channels"),
            new AideRow("Guide : programmes re\u00e7us", "Guide: programmes received"),
            new AideRow("Guide : liens des guides", "Guide: guide links"),
            new AideRow("Liste TV : copie de travail", "TV list: working copy"),
            new AideRow("Saisons", "Seasons"),
            new AideRow("\u00c9pisodes (TMDB)", "Episodes (TMDB)"),
            new AideRow("Acteurs des films et s\u00e9ries", "Actors of films and series"),
            new AideRow("Photos des acteurs (adresses)", "Actor photos (addresses)"));

    /**
     * Returns the field itself rather than a copy, so every caller shares one map.
     */
    public static final Map<String, String> getEN_REFERENCE_0176() { return EN_REFERENCE_0176; }
}
