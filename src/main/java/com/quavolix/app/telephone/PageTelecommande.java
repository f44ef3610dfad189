/*
 * Wraps a Cast session's remote-control view as a page in the phone frame. The page hides the
 * bottom bar. Back handling and teardown are passed to the CastEnvoi session attached to the
 * frame's activity, if one exists.
 */
package com.quavolix.app.telephone;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.cast.EcranTelecommande;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.PageTelephone;

/**
 * La télécommande d'une session Cast, affichée dans le cadre téléphone : la vue de
 * {@code EcranTelecommande} elle-même, retirée de son ancien parent. Le retour est confié à la
 * session Cast.
 */
public final class PageTelecommande extends PageTelephone {

    private final EcranTelecommande ecran;

    public PageTelecommande(CadreTelephone cadre, EcranTelecommande ecran) {
        super(cadre);
        this.ecran = ecran;
    }

    public EcranTelecommande getEcran() { return ecran; }

    @Override
    public View creerVue() {
        // The view belongs to the EcranTelecommande and may still be attached elsewhere. An
        // Android View can have only one parent, so it is detached before the frame adds it.
        View vue = ecran.getVue();
        android.view.ViewParent parent = vue.getParent();
        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (group != null) group.removeView(vue);
        return vue;
    }

    @Override
    public boolean getBarreBas() { return false; }

    @Override
    public void liberer() {
        CastEnvoi session = CastEnvoi.Companion.de(getCadre().getActivity());
        // The session is told that this remote screen has left the frame, and nothing happens if
        // no session exists.
        if (session != null) session.telecommandeRetiree(ecran);
    }

    @Override
    public boolean retour() {
        CastEnvoi session = CastEnvoi.Companion.de(getCadre().getActivity());
        // Returns false when there is no session, and otherwise returns whatever the session
        // decides.
        return session != null && session.retourTelecommande();
    }
}
