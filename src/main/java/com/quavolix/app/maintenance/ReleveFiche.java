/*
 * Turns timings into one-line French reports. fournisseur reads the four durations of a
 * MesureDemandeFiche and adds the caller's provenance in brackets, while tmdb formats a network
 * time and a local database time. Both use enSecondes, so every figure has the same seconds format.
 */
package com.quavolix.app.maintenance;

import java.util.Locale;

import unnamed.ThemeColors;

/**
 * Met la mesure d'une demande de fiche en un relevé sur une ligne : attente du
 * permis, téléchargement, attente de la base et écriture, ou réseau et base
 * pour TMDB.
 */
public final class ReleveFiche {

    public static final ReleveFiche INSTANCE = new ReleveFiche();

    private ReleveFiche() { }

    public static String fournisseur(
            final MesureDemandeFiche mesure,
            final String provenance) {
        final StringBuilder tampon = new StringBuilder();
        final String attentePermis = enSecondes(mesure.getPermisMs());
        final String telechargement = enSecondes(mesure.getTelechargementMs());
        final String attenteBase = enSecondes(mesure.getAttenteBaseMs());
        final String ecriture = enSecondes(mesure.getEcritureMs());
        // Example: 1 234, 5 000, 0 and 87 ms with provenance cache give "fournisseur : attente du
        // permis 1.2 s, téléchargement 5.0 s, attente de la base 0.0 s, écriture 0.1 s (cache)".
        tampon.append("fournisseur : attente du permis ");
        tampon.append(attentePermis);
        tampon.append(", téléchargement ");
        tampon.append(telechargement);
        tampon.append(", attente de la base ");
        tampon.append(attenteBase);
        tampon.append(", écriture ");
        tampon.append(ecriture);
        tampon.append(" (");
        tampon.append(provenance);
        tampon.append(")");
        return tampon.toString();
    }

    /** Durée en millisecondes affichée en secondes, une décimale. */
    public static String enSecondes(final long millis) {
        final double secondes = millis / 1000.0;
        // Locale.US keeps a decimal point whatever the device language is; for example, 45 ms
        // gives "0.0 s".
        return String.format(Locale.US, "%.1f s", Double.valueOf(secondes));
    }

    public static String tmdb(
            final long tmdbMs,
            final long baseLocaleMs) {
        return ThemeColors.concat("TMDB : réseau ", enSecondes(tmdbMs), ", base ", enSecondes(baseLocaleMs));
    }
}
