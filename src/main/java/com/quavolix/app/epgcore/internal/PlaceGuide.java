/*
 * Decides whether free storage allows a guide download, and words the message for a guide put off
 * for lack of space.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.i18n.Tr;

/**
 * La place libre suffit-elle pour télécharger un guide ?
 */
public final class PlaceGuide {

    public static final PlaceGuide INSTANCE = new PlaceGuide();

    private PlaceGuide() {}

    /** Place libre minimale, en octets. */
    public static final long MARGE_OCTETS = 300L * 1048576L;
    /** Attente avant de réessayer un guide reporté faute de place. */
    public static final long ATTENTE_MS = 120L * 60_000L;

    /**
     * Assez de place si forcé, ou si la place libre atteint la marge.
     */
    public final boolean assez(long libre, boolean force) {
        // force bypasses the check. Otherwise the threshold is MARGE_OCTETS, 314,572,800 bytes,
        // and exactly that amount is enough.
        return (force || (libre >= MARGE_OCTETS));
    }

    /** Le message d'un guide reporté faute de place. */
    public final String ligne(String nom, long libreOctets) {
        nom.getClass();
        // Free space is shown in whole mebibytes, truncated: 200,000,000 bytes shows as 190.
        return Tr.INSTANCE.f("%1$s : pas assez de place sur l\u2019appareil (%2$s Mo libres), ce guide sera t\u00e9l\u00e9charg\u00e9 quand il y aura de la place.",
                nom, String.valueOf(libreOctets / 1048576L));
    }
}
