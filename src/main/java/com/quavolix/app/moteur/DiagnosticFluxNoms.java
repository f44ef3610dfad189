/*
 * Maps a video MIME type to a short codec name for the diagnostic, with the same substring tests
 * and fallback as DiagnosticFlux.Companion.nomCodec.
 */
package com.quavolix.app.moteur;

import unnamed.StringUtils;

/**
 * Traductions brut -> humain des noms de codec du diagnostic.
 */
public final class DiagnosticFluxNoms {
    public static final DiagnosticFluxNoms INSTANCE = new DiagnosticFluxNoms();

    private DiagnosticFluxNoms() {
    }

    /**
     * Le codec vidéo, traduit : "video/avc" -> "H.264". Inconnu -> ce qui suit le dernier '/'
     * du MIME, ou le MIME entier.
     */
    public final String codecVideo(String mime) {
        if (mime == null) {
            return "?";
        }
        // Checks run in this order and the first substring found wins; a null MIME has already
        // returned ?.
        if (StringUtils.contains(mime, "avc", true)) {
            return "H.264";
        }
        if (StringUtils.contains(mime, "hevc", true)) {
            return "HEVC";
        }
        if (StringUtils.contains(mime, "mpeg2", true)) {
            return "MPEG-2";
        }
        if (StringUtils.contains(mime, "av01", true)) {
            return "AV1";
        }
        return StringUtils.substringAfterLast(mime, '/', mime);
    }
}
