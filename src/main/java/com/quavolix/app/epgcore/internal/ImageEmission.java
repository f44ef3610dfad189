/*
 * Filters an image address read from a guide, keeping it only if it is a trimmed http or https
 * address shorter than 500 characters.
 */
package com.quavolix.app.epgcore.internal;

import unnamed.TextOps;
import unnamed.StringUtils;

/** L'adresse d'image d'une émission, telle que le guide l'indique, une fois filtrée. */
public final class ImageEmission {
	private ImageEmission() {}

    public static final ImageEmission INSTANCE = new ImageEmission();

    /** Longueur refusée à partir de ce seuil. */
    public static final int LONGUEUR_MAX = 500;

    /** L'adresse http(s) nettoyée, ou null. */
    public String garder(String url) {
        // Null becomes empty text, so it fails the length test and returns null.
        String propre = url != null ? StringUtils.trim(url).toString() : null;
        String texte = propre != null ? propre : "";
        if (texte.length() != 0
            && texte.length() < LONGUEUR_MAX
            && (TextOps.startsWith(texte, "http://", false)
                || TextOps.startsWith(texte, "https://", false))) {
            return texte;
        }
        return null;
    }
}
