/*
 * Holds an opened guide page: the catalog item it shows, its Dialog window and a cancel flag owned
 * by the caller. It also stores a replaceable Back-press action.
 */
package com.quavolix.app.ui.tv;

import android.app.Dialog;

import com.quavolix.app.catalog.CatalogItem;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import unnamed.FalseClickAction;

/**
 * La page guide ouverte dans sa fenêtre.
 */
public final class PanneauGuideOuvert {
    private final CatalogItem item;
    private final Dialog fenetre;
    /**
     * The caller passes this flag in and keeps the same reference, so it sees the cancellation
     * that fermer sets.
     */
    private final AtomicBoolean annule;

    /** Ce que fait l'appui sur Précédent ; par défaut, renvoie faux. */
    private Function0 retour;

    public PanneauGuideOuvert(CatalogItem item, Dialog fenetre, AtomicBoolean annule) {
        item.getClass();
        fenetre.getClass();
        annule.getClass();
        this.item = item;
        this.fenetre = fenetre;
        this.annule = annule;
        // Until setRetour is called, Back uses a FalseClickAction.
        retour = new FalseClickAction((byte) 17);
    }

    public static boolean retourParDefaut() {
        return aucunRetour();
    }

    private static final boolean aucunRetour() {
        return false;
    }

    /** Marque le panneau annulé puis ferme la fenêtre, sans jamais lever. */
    public final void fermer() {
        // The flag is raised before dismiss, so it stays set even when dismiss throws; any
        // Throwable from dismiss is swallowed.
        annule.set(true);
        try {
            fenetre.dismiss();
        } catch (Throwable ignore) {}
    }

    public final AtomicBoolean getAnnule() {
        return annule;
    }

    public final Dialog getFenetre() {
        return fenetre;
    }

    public final CatalogItem getItem() {
        return item;
    }

    public final Function0 getRetour() {
        return retour;
    }

    public final void setRetour(Function0 retour) {
        // A null action is rejected, so getRetour never returns null.
        retour.getClass();
        this.retour = retour;
    }
}
