/*
 * Parses the JSON guide configuration text into a LectureConfig result. lire first rejects
 * oversized text, non-JSON text and a missing format number, and returns FormatInconnu for any
 * format other than 2. It then reads up to 300 country entries and keeps each one whose code and
 * primary address are valid. adresseValide applies the address checks to both the primary and the
 * backup address.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ArrayUtils;
import kotlin.text.CharsKt;
import unnamed.EqualsUtil;
import kotlin.text.Regex;
import unnamed.TextOps;
import unnamed.StringUtils;

/**
 * La lecture du fichier de configuration des guides par pays.
 *
 * <p>Tolérante : une entrée illisible est sautée, pas fatale. En revanche un
 * <em>numéro</em> de format inconnu arrête la lecture.
 */
public final class LectureConfigGuides {
	private LectureConfigGuides() {}

    public static final LectureConfigGuides INSTANCE = new LectureConfigGuides();

    /** Le seul format que cette version sait lire. */
    public static final int FORMAT_SUPPORTE = 2;

    /** Taille maximale du texte accepté. */
    public static final int TAILLE_MAX = 2_000_000;

    private static final int MAX_PAYS = 300;

    /**
     * Two ASCII letters of either case.
     */
    private static final Regex CODE_PAYS = new Regex("[A-Za-z]{2}");

    public LectureConfig lire(String texte) {
        texte.getClass();
        if (texte.length() > TAILLE_MAX) {
            return new LectureConfig.Illisible("fichier trop gros");
        }
        JSONObject racine;
        try {
            // Any parsing exception is reported as "pas du JSON", not thrown.
            racine = new JSONObject(texte);
        } catch (Exception exception) {
			return new LectureConfig.Illisible("pas du JSON");
        }

        int format = racine.optInt("format", -1);
        // A negative format, such as -5, is treated like a missing one; a format of 3 gives
        // FormatInconnu(3).
        int positif = format >= 0 ? format : -1;
        if (positif < 0) {
            return new LectureConfig.Illisible("numéro de format absent");
        }
        if (positif != FORMAT_SUPPORTE) {
            return new LectureConfig.FormatInconnu(positif);
        }

        String version = racine.optString("version", "");
        version.getClass();
        // The version text is cut to its first 40 characters.
        String courte = StringUtils.take(40, version);
        JSONArray brut = racine.optJSONArray("pays");
        if (brut == null) {
            return new LectureConfig.Illisible("aucune liste de pays");
        }

        List<GuidePays> pays = new ArrayList<>();
        Set<String> vus = new HashSet<>();
        // Entries beyond the 300th are ignored, not reported.
        int n = Math.min(brut.length(), MAX_PAYS);
        for (int i = 0; i < n; i++) {
            JSONObject entree = brut.optJSONObject(i);
            if (entree != null) {
                String code = entree.optString("code", "");
                Regex motifPays = CODE_PAYS;
                code.getClass();
                boolean formeValide = motifPays.matches(code);
                if (formeValide) {
                    Locale locale = Locale.ROOT;
                    String normalise = code.toUpperCase(locale);
                    normalise.getClass();
                    // The code is marked as seen only once its address is valid, so a later entry
                    // with the same code is kept when an earlier one had an invalid address.
                    {
						String adresse = entree.optString("adresse", "");
						String secours = adresseValide(adresse)
							? adresseValide(adresse) ? adresse : null : null;
						if (secours != null && vus.add(normalise)) {
							String reserve = entree.optString("secours", "");
							reserve.getClass();
							// The backup is dropped if it is empty, invalid or identical to the
							// primary address.
							String secondaire = reserve.length() <= 0
								|| !adresseValide(reserve)
								|| EqualsUtil.areEqual(reserve, secours)
								? null
								: reserve;
							String codePays = code.toUpperCase(locale);
							Objects.requireNonNull(codePays);
							// listOfNotNull leaves out a missing backup, so each country has one
							// or two addresses.
							pays.add(new GuidePays(codePays,
									ArrayUtils.listOfNotNull(new String[]{secours, secondaire}))
							);
						}
                    }
                }
            }
        }
        // Having only skipped entries is an error, even if the list itself was present.
        if (pays.isEmpty()) {
            return new LectureConfig.Illisible("aucun pays valide");
        }
        return new LectureConfig.Ok(new ConfigGuides(
                positif, courte, pays));
    }

    /** Adresse http(s) de longueur admise, sans espace. */
    private boolean adresseValide(String adresse) {
        if (!TextOps.startsWith(adresse, "https://", false)
            && !TextOps.startsWith(adresse, "http://", false)) {
            return false;
        }
        int longueur = adresse.length();
        if (longueur < 12 || longueur >= 401) {
            return false;
        }
        for (int i = 0; i < adresse.length(); i++) {
            // Any whitespace character, including one in the middle, makes the address invalid.
            if (CharsKt.isWhitespace(adresse.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
