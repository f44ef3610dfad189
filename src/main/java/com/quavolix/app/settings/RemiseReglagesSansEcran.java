/*
 * Removes, once and with no screen involved, settings left by an earlier version from three
 * preference files. appliquer first runs RemiseLofa2, then checks its own flag stored inside
 * quavolix_settings; if unset it clears matching keys from the guide file and the startup file, then
 * from the general settings. clesARetirer picks keys by exact name or by prefix and serves all
 * three files, through retirer for the first two.
 */
package com.quavolix.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.ArrayUtils;
import unnamed.StringUtils;
import unnamed.EmptyList;

/**
 * Retire une seule fois des préférences les réglages d'une version précédente, sans passer par un
 * écran ; un drapeau empêche de recommencer.
 */
public final class RemiseReglagesSansEcran {

    public static final RemiseReglagesSansEcran INSTANCE = new RemiseReglagesSansEcran();

    public static final String PREFS_REGLAGES = "quavolix_settings";

    public static final String PREFS_GUIDES = "quavolix_epg";

    public static final String PREFS_DEMARRAGE = "startup_update_v160";

    /**
     * Kept in PREFS_REGLAGES itself rather than in a file of its own, and not listed in
     * CLES_REGLAGES.
     */
    public static final String DRAPEAU = "remise_sans_ecran_0_0_23";

    /** Les réglages retirés des préférences générales. */
    private static final List<String> CLES_REGLAGES = ArrayUtils.listOf(new String[]{
            "lofa_decodage",
            "lofa_ts_detection",
            "lofa_ts_cle",
            "lofa_mode_standard",
            "lofa_frequence",
            "image_quality",
            "image_logicielle",
            "tv_request_profile",
            "tmdb_background_enabled"});

    /** Le format de flux, une clé par fournisseur. */
    private static final List<String> PREFIXES_REGLAGES = ArrayUtils.listOf("tv_stream_format_provider_");

    /** Les réglages retirés des guides. */
    private static final List<String> CLES_GUIDES = ArrayUtils.listOf("iptvepg_actif");

    /** Les réglages retirés des préférences de démarrage. */
    private static final List<String> CLES_DEMARRAGE = ArrayUtils.listOf("forced");

    /** L'activation des sources de guide, une clé par source. */
    private static final List<String> PREFIXES_GUIDES = ArrayUtils.listOf("source_enabled_");

    private RemiseReglagesSansEcran() { }

    /**
     * Applique d'abord {@link RemiseLofa2}, puis retire les réglages des guides, du démarrage et des
     * préférences générales. Renvoie vrai si le retrait vient d'être fait, faux s'il l'avait déjà été.
     */
    public static final boolean appliquer(Context context) {
        Context application = context.getApplicationContext();
        SharedPreferences source = application.getSharedPreferences(PREFS_REGLAGES, Context.MODE_PRIVATE);
        // Runs before the flag check, so it is reached on every call; it returns early by itself
        // once its own flag is set.
        RemiseLofa2.INSTANCE.appliquer(application);
        if (source.getBoolean(DRAPEAU, false)) return false;
        retirer(application, PREFS_GUIDES, CLES_GUIDES, PREFIXES_GUIDES);
        retirer(application, PREFS_DEMARRAGE, CLES_DEMARRAGE, EmptyList.INSTANCE);
        SharedPreferences.Editor edition = source.edit();
        // The general removals and the flag share one editor and one commit, so this file never
        // holds the flag with the old keys still present. The guide and startup files were
        // committed separately before, so an interruption there leaves the flag unset and the
        // whole reset runs again.
        for (String cle : clesARetirer(source.getAll().keySet(), CLES_REGLAGES, PREFIXES_REGLAGES)) {
            edition.remove(cle);
        }
        edition.putBoolean(DRAPEAU, true).commit();
        return true;
    }

    /** Les clés à retirer parmi celles posées, désignées exactement ou repérées par un des préfixes. */
    public static final List<String> clesARetirer(Collection<String> clesPosees, List<String> cles, List<String> prefixes) {
        ArrayList<String> aRetirer = new ArrayList<>();
        for (String cle : clesPosees) {
            // Example with CLES_REGLAGES: stored keys image_quality and volume give image_quality
            // from the exact list, while volume is kept only if StringUtils.startsWith accepts it for one of the
            // prefixes.
            boolean retenue = cles.contains(cle);
            // The prefix loop is skipped for keys already matched and when there are no prefixes,
            // and it stops at the first prefix that matches.
            if (!retenue && !prefixes.isEmpty()) {
                for (String prefixe : prefixes) {
                    if (StringUtils.startsWith(cle, prefixe, false)) {
                        retenue = true;
                        break;
                    }
                }
            }
            if (retenue) {
                aRetirer.add(cle);
            }
        }
        return aRetirer;
    }

    public static final List<String> getCLES_REGLAGES() {
        return CLES_REGLAGES;
    }

    public static final List<String> getCLES_GUIDES() {
        return CLES_GUIDES;
    }

    public static final List<String> getCLES_DEMARRAGE() {
        return CLES_DEMARRAGE;
    }

    public static final List<String> getPREFIXES_REGLAGES() {
        return PREFIXES_REGLAGES;
    }

    public static final List<String> getPREFIXES_GUIDES() {
        return PREFIXES_GUIDES;
    }

    private static void retirer(Context application, String prefs, List<String> exactes, List<String> prefixes) {
        SharedPreferences source = application.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor edition = source.edit();
        for (String cle : clesARetirer(source.getAll().keySet(), exactes, prefixes)) {
            edition.remove(cle);
        }
        edition.commit();
    }
}
