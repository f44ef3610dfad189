/*
 * Exception raised when a position beyond the real file size is requested. It carries the real
 * size, the requested position, and whether the provider refused with HTTP 416.
 * RegleFichierIncomplet.trouver also builds one from a 416 response found in an error's cause
 * chain.
 */
package com.quavolix.app.lofavod;

import androidx.media3.datasource.DataSourceException;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** La position demandée est au-delà de la taille réelle du fichier. */
public final class PositionHorsFichier extends DataSourceException {

    /** Taille réelle du fichier ; {@code 0} si elle n'a pas pu être lue. */
    public final long getTailleReelle() {
        return tailleReelle;
    }

    /** La position que le lecteur voulait atteindre. */
    public final long getPositionDemandee() {
        return positionDemandee;
    }

    /**
     * Vrai si le fournisseur a répondu 416 : la taille vient de lui.
     * Faux si la position n'a pas été demandée au fournisseur.
     */
    public final boolean getRefuseeParLeFournisseur() {
        return refuseeParLeFournisseur;
    }

    private final long tailleReelle;
    private final long positionDemandee;
    private final boolean refuseeParLeFournisseur;

    /**
     * When bit 8 of masque is set, the cause argument is ignored and null is passed on. marqueur
     * is not read.
     */
    public PositionHorsFichier(long tailleReelle, long positionDemandee, boolean refuseeParLeFournisseur, Throwable cause, int masque, DefaultConstructorMarker marqueur) {
        this(tailleReelle, positionDemandee, refuseeParLeFournisseur, (masque & 8) != 0 ? null : cause);
    }

    public PositionHorsFichier(long tailleReelle, long positionDemandee, boolean refuseeParLeFournisseur, Throwable cause) {
        // Every instance uses the same fixed error code and keeps the given cause, so the original
        // failure stays in the chain.
        super(2008, cause);
        this.tailleReelle = tailleReelle;
        this.positionDemandee = positionDemandee;
        this.refuseeParLeFournisseur = refuseeParLeFournisseur;
    }
}
