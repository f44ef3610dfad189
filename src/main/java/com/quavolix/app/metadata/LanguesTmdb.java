/*
 * Normalises language codes and episode titles for TMDB requests. code maps a short language name
 * to the locale tag TMDB expects, falling back to French. langueRecue keeps a given tag as it is
 * unless it is empty, and repliAnglais says whether a second request in English is still worth
 * making. titreGenerique and titreUtile tell real titles apart from bare episode numbers, using
 * the GENERIQUE pattern.
 */
package com.quavolix.app.metadata;

import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;
import kotlin.text.Regex;
import unnamed.StringUtils;

public final class LanguesTmdb {

    public static final String PAR_DEFAUT = "fr-FR";
    public static final String ANGLAIS = "en-US";

    public static final LanguesTmdb INSTANCE = new LanguesTmdb();

    /**
     * Only these five short codes are known; any other value falls back to PAR_DEFAUT in code.
     */
    private static final Map<String, String> CODES = Ranges.mapOf(
            new Pair("fr", "fr-FR"),
            new Pair("en", "en-US"),
            new Pair("nl", "nl-NL"),
            new Pair("es", "es-ES"),
            new Pair("it", "it-IT")
    );

    // Titre générique : un simple numéro d'épisode, sans nom d'oeuvre ("épisode 12", "ep. 3").
    private static final Regex GENERIQUE = new Regex(
            "(?iu)^\\s*(?:episode|épisode|epizode|aflevering|episodio|folge|ep\\.?)\\s*#?\\s*\\d{1,4}\\s*[.!]?\\s*$");

    private LanguesTmdb() {
    }

    /**
     * Rend le code de langue TMDB correspondant à [langue] (fr, en, nl, es, it), avec repli sur
     * le français.
     */
    public final String code(final String langue) {
        Map<String, String> map = CODES;
        String lower = null;
        if (langue != null) {
            CharSequence nettoye = StringUtils.trim(langue);
            String text = nettoye != null ? nettoye.toString() : null;
            if (text != null) {
                // Lower-casing with Locale.ROOT makes the lookup ignore case whatever the device
                // locale, e.g. text "EN" from F0 becomes "en" and gives "en-US".
                lower = text.toLowerCase(Locale.ROOT);
            }
        }
        // An unknown key such as "de" finds nothing and gives "fr-FR".
        String str = map.get(lower);
        return str == null ? PAR_DEFAUT : str;
    }

    /**
     * Rend [langue] sans espaces autour, ou [PAR_DEFAUT] si elle est absente ou vide.
     */
    public static final String langueRecue(final String langue) {
        String texte = null;
        if (langue != null) {
            CharSequence nettoye = StringUtils.trim(langue);
            String text = nettoye != null ? nettoye.toString() : null;
            if (text != null) {
                texte = text.length() > 0 ? text : null;
            }
        }
        return texte == null ? PAR_DEFAUT : texte;
    }

    /**
     * Indique s'il faudra redemander en anglais une fiche reçue en [langue] : jamais lorsqu'elle
     * est déjà en [ANGLAIS].
     */
    public final boolean repliAnglais(final String langue) {
        // Compares the whole tag, so only exactly "en-US" counts as already English; "en" or
        // "en-GB" still asks for the fallback.
        return !langue.equals(ANGLAIS);
    }

    /**
     * Indique si [titre] est absent, vide ou n'est qu'un numéro d'épisode générique.
     */
    public final boolean titreGenerique(final String titre) {
        // Null and l0 are tested first, so the pattern is only applied to non-null text.
        return titre == null || StringUtils.isBlank(titre) || GENERIQUE.matches(titre);
    }

    /**
     * Rend [titre] sans espaces autour, ou null s'il est générique ([titreGenerique]).
     */
    public final String titreUtile(final String titre) {
        String restant;
        if (titre != null) {
            CharSequence nettoye = StringUtils.trim(titre);
            String text = nettoye != null ? nettoye.toString() : null;
            // Returns the F0 text itself, or null when F0 gives nothing or titreGenerique rejects
            // the text.
            restant = (text == null || titreGenerique(text)) ? null : text;
        } else {
            restant = null;
        }
        return restant;
    }
}
