/*
 * Holds the stateless rules about device decoder failures: which cause the fallback story records,
 * whether a failure code concerns the video track, and how many decoders are open elsewhere. Each
 * method reads only its arguments and the constants.
 */
package com.quavolix.app.decodeur;

import unnamed.StringUtils;
import kotlin.ranges.IntRange;

/**
 * La logique pure des échecs de décodeur : quelle cause retenir pour le
 * récit, et si un échec touche la piste image.
 */
public final class RegleEchec {

    /** Code d'ouverture refusée. */
    public static final int OUVERTURE_IMPOSSIBLE = 4001;

    /** Les seuls codes qui désignent un décodeur de l'appareil. */
    private static final IntRange CODES_DECODEUR = new IntRange(4001, 4005);

    public static final RegleEchec INSTANCE = new RegleEchec();

    private RegleEchec() {
    }

    /**
     * La cause d'un échec pour le récit de la chaîne de replis : occupé si
     * signalé comme tel ou si l'ouverture est refusée alors que d'autres
     * décodeurs sont ouverts ; sinon refus d'ouverture ; sinon format.
     */
    public CauseEchec cause(int code, boolean occupe, int ouverts) {
        // Order matters: an explicit busy flag wins, then a refused opening while others are open
        // also counts as busy, e.g. cause(4001, false, 2) gives OCCUPE, cause(4001, false, 0)
        // gives OUVERTURE, and any other code gives FORMAT.
        if (occupe) return CauseEchec.OCCUPE;
        if (code == OUVERTURE_IMPOSSIBLE && ouverts > 0) return CauseEchec.OCCUPE;
        if (code == OUVERTURE_IMPOSSIBLE) return CauseEchec.OUVERTURE;
        return CauseEchec.FORMAT;
    }

    /**
     * Échec d'un décodeur de l'appareil sur la piste image : d'après le MIME
     * s'il est connu, sinon d'après le nom du décodeur.
     */
    public boolean echecImage(int code, String mime, String decodeur) {
        // Codes outside the bounds held by CODES_DECODEUR never count; inside them, a known MIME
        // decides alone, so an "audio/…" MIME returns false whatever the decoder name says.
        if (code < CODES_DECODEUR.getFirst() || code > CODES_DECODEUR.getLast()) return false;
        if (mime != null) return mime.startsWith("video/");
        if (decodeur != null) return StringUtils.contains(decodeur, "Video", true);
        return false;
    }

    /**
     * Combien de décodeurs sont ouverts ailleurs : sur un refus d'ouverture,
     * tous les ouverts ; sinon les ouverts moins le nôtre.
     */
    public int ouvertsAilleurs(int code, int ouvertsEgalNotre) {
        // On a refused opening every counted decoder is elsewhere; otherwise our own is
        // subtracted, and the result never drops below 0, so another code with 0 open gives 0
        // rather than −1.
        int autres = code == OUVERTURE_IMPOSSIBLE ? ouvertsEgalNotre : ouvertsEgalNotre - 1;
        return autres < 0 ? 0 : autres;
    }
}
