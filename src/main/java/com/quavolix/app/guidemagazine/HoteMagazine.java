/*
 * Defines everything the magazine guide surface needs from the screen that hosts it. This covers
 * loading programmes per channel key (with progress reports and IOException on failure), the
 * channel list, available width and height, help and image loading. It also covers the actions the
 * guide triggers: watching a channel, replaying or setting a reminder on a programme, opening a
 * VOD sheet and switching to the grid.
 */
package com.quavolix.app.guidemagazine;

import android.app.Activity;
import android.widget.FrameLayout;

import com.quavolix.app.epgcore.LigneDuGuide;
import com.quavolix.app.tv.RemoteImageLoader;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.TimeWindow;

/**
 * Le contrat entre la surface du guide et l'écran hôte.
 */
public interface HoteMagazine {
    // Charge les émissions des chaînes données, rangées par clé de chaîne.
    Map<String, List<EmissionMagazine>> lireEmissions(List<LigneDuGuide> chaines, TimeWindow surGroupe) throws IOException;

    List<ChaineMagazine> chaines();
    // Le nom lisible du fournisseur.
    String getFournisseur();
    // La place offerte en hauteur et en largeur.
    int getHauteurDisponible();
    int getLargeurDisponible();
    // L'aide du bas.
    Function1 getAide();
    boolean getAvecRaccourcis();
    Activity getActivity();
    RemoteImageLoader getImages();
    boolean lecteurOuvert();
    boolean chainesEnChargement();
    // L'hôte ouvre la fiche vod cliquée — un film ou une série selon le lien.
    void ouvrirFiche(LienVod.Lien lien);
    boolean fermee();
    void lancer(Function0 action);
    void suivrePreparation(FrameLayout surface);
    void regarder(ChaineMagazine chaine);
    /**
     * Each yes/no query on a (channel, programme) pair has a matching String-returning action
     * below it: aRevoir with revoir, rappelPose with basculerRappel.
     */
    boolean aRevoir(ChaineMagazine chaine, EmissionMagazine emission);
    String revoir(ChaineMagazine chaine, EmissionMagazine emission);
    boolean rappelPose(ChaineMagazine chaine, EmissionMagazine emission);
    String basculerRappel(ChaineMagazine chaine, EmissionMagazine emission);
    void versGrille();
}
