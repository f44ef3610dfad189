/*
 * Rules for the list of refused sound signatures, taking a list and returning the list to keep.
 */
package com.quavolix.app.vod.player;

import java.util.List;

import unnamed.CollectionUtils;
import unnamed.EmptyList;

/** Signatures des sons refusés, dont on garde au plus {@link #MAXI_GARDES}. */
public final class SonsRefuses {
    private static final int MAXI_GARDES = 16;
    public static final SonsRefuses INSTANCE = new SonsRefuses();

    private SonsRefuses() { }

    /** Liste vide si le réglage efface les refus, sinon la liste inchangée. */
    public final List<String> apresReglage(List<String> acquis, boolean sansSon) {
        // When sansSon is true, every recorded refusal is dropped.
        return sansSon ? EmptyList.INSTANCE : acquis;
    }

    /** Les refus gardés après qu'un son s'est fait refuser. */
    public final List<String> ajouter(List<String> acquis, String signature) {
        // A signature that is already present returns the same list, so its size and order stay
        // unchanged.
        if (acquis.contains(signature)) return acquis;
        // The signature is appended, then CollectionUtils.takeLast caps the result at MAXI_GARDES
        // entries.
        return CollectionUtils.takeLast(MAXI_GARDES, CollectionUtils.plus(acquis, signature));
    }
}
