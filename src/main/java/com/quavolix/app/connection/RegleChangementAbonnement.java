/*
 * Pure rules for switching subscription: duplicate detection by a normalized connection key, the
 * test for an update that blocks the switch, and the start and end log lines.
 */
package com.quavolix.app.connection;

import java.util.List;
import java.util.Locale;

import kotlin.Triple;
import unnamed.EqualsUtil;
import unnamed.StringUtils;
import unnamed.ThemeColors;

public final class RegleChangementAbonnement {
    public static final RegleChangementAbonnement INSTANCE =
            new RegleChangementAbonnement();

    private RegleChangementAbonnement() {
    }

    /** La connexion (source, compte) figure-t-elle déjà parmi {@code connexions} ? */
    public static boolean dejaUtilise(
            final boolean xtream,
            final String source,
            final String compte,
            final List<Triple> connexions) {
        final String cle = cle(xtream, source, compte);
        // An empty list is never a duplicate.
        if (connexions.isEmpty()) return false;
        for (Triple connexion : connexions) {
            // Each entry's fields are cast and normalized the same way as the candidate before
            // comparing.
            if (EqualsUtil.areEqual(cle(
                    (Boolean) connexion.getFirst(),
                    (String) connexion.getSecond(),
                    (String) connexion.getThird()
            ), cle)) return true;
        }
        return false;
    }

    /**
     * Dit si la mise à jour en cours bloque le changement d'abonnement.
     */
    public static boolean miseAJourBloquante(final int progression,
                                      final boolean terminee,
                                      final boolean dernierWork) {
        // && binds tighter than ||: progression 0 or less blocks; otherwise only an unfinished
        // last work blocks. Example: 50, false, true gives true.
        return progression <= 0
                || !terminee && dernierWork;
    }

    /**
     * Trace de fin d'un changement d'abonnement : durée et états.
     */
    public static String fin(final long duree,
                      final boolean appliPrete,
                      final boolean miseAJourEnCours,
                      final boolean changementEnCours) {
        // Example: fin(120, true, false, false) gives "Changement d'abonnement : 120 ms · appli
        // prête : oui · mise à jour en cours : non · changement en cours : non".
        return "Changement d'abonnement : " + duree + " ms \u00b7 "
                + "appli prête : " + oui(appliPrete)
                + " \u00b7 mise à jour en cours : " + oui(miseAJourEnCours)
                + " \u00b7 changement en cours : " + oui(changementEnCours);
    }

    private static String oui(final boolean vrai) {
        return vrai ? "oui" : "non";
    }

    /**
     * Trace de début d'un changement d'abonnement.
     */
    public static String debut(final boolean minuteurIdentifiant) {
        return "Changement d'abonnement : début"
                + (minuteurIdentifiant ? " · une mise à jour en cours a été arrêtée" : "");
    }

    /** Clé de comparaison d'une connexion : hôte sans « / » final, en
     * minuscules, + compte pour un Xtream ; URL pour une M3U. */
    private static String cle(
            final boolean xtream, final String identite,
            final String compte) {
        // Only the Xtream host is lowercased, with Locale.ROOT so the result does not depend on
        // the device language; the account is only trimmed, so its case still matters, and a null
        // account counts as empty.
        if (xtream) {
            String identiteNormalisee = StringUtils.trim(identite).toString();
            String identiteBrute = identiteNormalisee.endsWith("/")
                    ? identiteNormalisee.substring(0, identiteNormalisee.length() - 1)
                    : identiteNormalisee;
            String identiteNormalisee2 = identiteBrute.toLowerCase(Locale.ROOT);
            String compteNormalise = StringUtils.trim(compte != null ? compte : "").toString();
            return "X|" + identiteNormalisee2 + "|" + compteNormalise;
        } else {
            // An M3U URL is only trimmed, not lowercased, then given the "M|" prefix.
            String identiteNormalisee = StringUtils.trim(identite).toString();
            return ThemeColors.concat("M|", identiteNormalisee);
        }
    }
}
