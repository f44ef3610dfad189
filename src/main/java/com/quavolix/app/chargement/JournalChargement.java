/*
 * Builds the French log messages for loading, each naming its list through nom. Numbers use the
 * French locale, so decimals take a comma: formatSeconds(1234) gives "1,2 s" and
 * formatMegabytes(5242880) gives "5,0 Mo".
 */
package com.quavolix.app.chargement;

import java.util.Locale;

import unnamed.ErreurImpossible;
import unnamed.CollectionUtils;
import unnamed.ArrayUtils;
import unnamed.ThemeColors;

/**
 * Les textes qui partent dans le journal du chargement : une ligne par étape
 * (téléchargée, gardée, inchangée, non aboutie…) et un bilan des durées après
 * le lancement.
 */
public final class JournalChargement {

    public static final JournalChargement INSTANCE = new JournalChargement();

    private JournalChargement() {
    }

    /**
     * One Mo here is 1024 × 1024 bytes.
     */
    private static String formatMegabytes(long bytes) {
        return String.format(Locale.FRANCE, "%.1f Mo", new Object[]{(double)bytes / (1024 * 1024)});
    }

    private static String nom(RegleChargement.Liste liste) {
        switch (liste) {
            case TV:
                return "TV";
            case FILMS:
                return "Films";
            case SERIES:
                return "Séries";
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    private static String formatSeconds(long millis) {
        return String.format(Locale.FRANCE, "%.1f s", new Object[]{(double)millis / 1000});
    }

    public static String bilan(Long tvMs, Long filmsMs, Long seriesMs) {
        String partTv = tvMs != null ? ThemeColors.concat("TV ouverte à ", formatSeconds(((Number)tvMs).longValue())) : null;
        String partFilms = filmsMs != null ? ThemeColors.concat("films prêts à ", formatSeconds(((Number)filmsMs).longValue())) : null;
        String str = null;
        if (seriesMs != null) {
            str = ThemeColors.concat("séries prêtes à ", formatSeconds(((Number)seriesMs).longValue()));
        }
        String str2 = partTv;
        String str3 = str;
        // Each part is null when its duration is null. The parts go to CollectionUtils.joinToString in the order TV,
        // films, series, with " · ".
        return ThemeColors.concat("Chargement : bilan · ", CollectionUtils.joinToString(ArrayUtils.listOfNotNull(new String[]{str2, partFilms, str3}), " · ", null, null, null, 62), " après le lancement");
    }

    public static String echec(RegleChargement.Liste liste, String format, String motif) {
        return ThemeColors.concat(nom(liste), " : ", format, " non abouti : ", motif);
    }

    public static String enEntier(RegleChargement.Liste liste, int total, long dureeMs) {
        RegleChargement.Liste list = liste;
        // The count total is written as it is, and dureeMs is formatted as seconds.
        return nom(list) + " : enregistrée en entier : " + total + ", " + formatSeconds(dureeMs);
    }

    public static String gardee(RegleChargement.Liste liste, long ageMs) {
        // The age is shown in whole minutes using integer division, so 179,999 ms reads as 2 min.
        return ThemeColors.append(new StringBuilder(), "Liste ", nom(liste), " : fichier gardé depuis ", ageMs / 60000).append(" min, pas retéléchargé").toString();
    }

    public static String inchangee(RegleChargement.Liste liste) {
        return ThemeColors.concat("Liste ", nom(liste), " inchangée : rien réécrit");
    }

    public static String nonTelechargee(RegleChargement.Liste liste, String cause) {
        return ThemeColors.concat("Liste ", nom(liste), " non téléchargée : ", cause);
    }

    public static String nouveautes(RegleChargement.Liste liste, int ajoutees, int totalApres, long lectureMs, long ecritureMs) {
        RegleChargement.Liste list = liste;
        String str2 = nom(list);
        String p4 = formatSeconds(lectureMs);
        String str = formatSeconds(ecritureMs);
        // The message gives the number added first, then the list size after reading, then the
        // read time and the write time, each shown in seconds.
        StringBuilder append = new StringBuilder().append(str2).append(" : nouveautés enregistrées : ").append(ajoutees).append(" (liste de ").append(totalApres);
        return ThemeColors.append(append, " titres lue en ", p4, "), ", str).toString();
    }

    public static String telechargee(RegleChargement.Liste liste, long octets, long dureeMs) {
        // The size is shown in Mo and the duration in seconds.
        return ThemeColors.append(new StringBuilder(), "Liste ", nom(liste), " téléchargée : ", formatMegabytes(octets), ", ").append(formatSeconds(dureeMs)).toString();
    }

    public static String tvEnregistree(int channels, long elapsedMs) {
        return "Liste TV enregistrée : " + channels + " chaînes, " + formatSeconds(elapsedMs);
    }

    public static String tvOuverte(long elapsedMs) {
        return ThemeColors.concat("TV ouverte : ", formatSeconds(elapsedMs), " après le lancement");
    }
}
