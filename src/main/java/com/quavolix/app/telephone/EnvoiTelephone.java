/*
 * Connects a Cast session started from the phone UI to the phone's page frame. Remote-control
 * screens are pushed onto and popped from the frame's page stack, matched by identity with the
 * page on top. Messages and resume positions go through the frame and its Donnees. When playback
 * is resumed with default handling, the item type decides what opens: a film sheet, the parent
 * series sheet, or the TV section with a channel started.
 */
package com.quavolix.app.telephone;

import com.quavolix.app.cast.EcranTelecommande;
import com.quavolix.app.cast.Envoi;
import com.quavolix.app.cast.HoteCast;
import com.quavolix.app.playback.ResumeStore;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.PageTelephone;
import com.quavolix.app.telephone.cadre.RegleNavigation;
import com.quavolix.app.telephone.pages.PageTv;
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm;
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie;

import unnamed.ErreurImpossible;

/**
 * L'hôte d'une session Cast déclenchée d'un téléphone : les télécommandes
 * [EcranTelecommande] s'affichent dans le cadre téléphone, et le « reprendre par défaut »
 * ouvre la fiche ou la rubrique correspondante dans le cadre.
 */
public final class EnvoiTelephone implements HoteCast {

    private boolean grandEcran;
    private final TelephoneActivity activite;

    public EnvoiTelephone(TelephoneActivity activity) {
        this.activite = activity;
    }

    @Override
    public TelephoneActivity getActivite() { return activite; }

    @Override
    public boolean getGrandEcran() { return grandEcran; }

    @Override
    public void message(String texte) {
        activite.getCadre$app().message(texte);
    }

    @Override
    public ResumeStore reprises() {
        Donnees cadreData = activite.getCadre$app().getDonnees();
        // Returns null while the frame has no Donnees, so callers must handle a missing resume
        // store.
        return cadreData != null ? cadreData.getReprises() : null;
    }

    @Override
    public void ouvrirTelecommande(EcranTelecommande ecran) {
        PageTelephone page = activite.getCadre$app().getPageDuHaut();
        PageTelecommande telecommande = page instanceof PageTelecommande ? (PageTelecommande) page : null;
        // If that very remote screen is already on top, nothing is pushed, which avoids stacking
        // duplicate pages for one remote.
        if ((telecommande != null ? telecommande.getEcran() : null) == ecran) return;
        activite.getCadre$app().ouvrir(
                new PageTelecommande(activite.getCadre$app(), ecran));
    }

    /** On ne ferme que si c'est bien CETTE télécommande qui est à l'écran. */
    @Override
    public void fermerTelecommande(EcranTelecommande ecran) {
        PageTelephone page = activite.getCadre$app().getPageDuHaut();
        PageTelecommande telecommande = page instanceof PageTelecommande ? (PageTelecommande) page : null;
        if ((telecommande != null ? telecommande.getEcran() : null) == ecran) {
            // Going back pops only the top page, which is this remote. Any other remote on top is
            // left alone.
            activite.getCadre$app().retour();
        }
    }

    @Override
    public void reprendreParDefaut(final Envoi envoi, long quand) {
        final CadreTelephone cadre = activite.getCadre$app();
        switch (envoi.getType()) {
            case FILM:
                cadre.ouvrir(new PageFicheFilm(cadre, envoi.getId()));
                break;
            case EPISODE:
            {
                // Reprise d'un épisode : sa série s'ouvre.
                String serie = envoi.getParent();
                // An episode with no parent series opens nothing.
                if (serie != null) cadre.ouvrir(new PageFicheSerie(cadre, serie));
                break;
            }
            case DIRECT:
            {
                // The TV section has to be opened first so that the page on top is the PageTv. If
                // some other page ends up on top, no channel is started.
                cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV);
                PageTelephone page = cadre.getPageDuHaut();
                PageTv tv = page instanceof PageTv ? (PageTv) page : null;
                if (tv != null) tv.jouerAuDepart(envoi.getId());
                break;
            }
            default:
                // Reached only for an Envoi type not listed above.
                ErreurImpossible.throwNoBranch();
                break;
        }
    }
}
