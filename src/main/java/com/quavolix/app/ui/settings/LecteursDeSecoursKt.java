/*
 * Builds the « Lecteurs de secours » section of the settings page and reads the chosen external
 * player. lecteursDeSecours adds a title, a note and two fixed info rows, then a choice row whose
 * options are « Demander à chaque fois » (key "") and one entry per installed player keyed by its
 * package. The row reads its current key through lireLecteur and saves changes through
 * enregistrerLecteur, both going through the page store's lecteurAlternatif. nomLecteurExterne
 * gives the name shown for that setting elsewhere.
 */
package com.quavolix.app.ui.settings;

import com.quavolix.app.autrelecteur.AutreLecteur;
import com.quavolix.app.i18n.Tr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ArrayUtils;
import kotlin.Unit;
import unnamed.CollectionUtils;
import kotlin.Pair;
import unnamed.IterableUtils;
import unnamed.EqualsUtil;

public final class LecteursDeSecoursKt {
    /**
     * Section « Lecteurs de secours ».
     */
    public static final void lecteursDeSecours(SettingsPage page) {
        // Views are appended to the page body in call order, so moving these calls moves the rows
        // on screen.
        page.groupTitle$app(Tr.INSTANCE.t("LECTEURS DE SECOURS"));

        page.getBody$app().addView(page.note$app(Tr.INSTANCE.t("Quand un film se lit mal, quavoLix passe tout seul à l’étape suivante, au même endroit du film. Le bouton « Lecteur » de la barre de lecture passe à l’étape suivante à la main.")));

        LignesActionsKt.infoRow(page, Tr.INSTANCE.t("1 · Lecteur quavoLix"), Tr.INSTANCE.t("Le meilleur réglage pour chaque film."), Tr.INSTANCE.t("toujours"));

        LignesActionsKt.infoRow(page, Tr.INSTANCE.t("2 · Looping alternatif"), Tr.INSTANCE.t("Mode secours intégré : rien à installer, rien à régler."), Tr.INSTANCE.t("prêt"));

        ligneLecteurExterne(page);
    }

    /**
     * La troisième ligne : quels autres lecteurs sont installés et
     * lequel proposer (avec le conseil selon l'appareil).
     */
    private static final void ligneLecteurExterne(SettingsPage page) {
        // The full list is kept for the per-package status lines; only installed players become
        // choices below.
        List lecteurs = AutreLecteur.INSTANCE.lecteurs(page.getActivity$app());
        final ArrayList installes = new ArrayList();
        for (Object element : lecteurs) {
            if (((AutreLecteur.Lecteur) element).getInstalle()) {
                installes.add(element);
            }
        }

        // The subtitle reports Nova and VLC as installed or not from the full list; when no player
        // is installed, one more sentence is appended after a blank line.
        String sousTitre = CollectionUtils.joinToString(ArrayUtils.listOf(
                Tr.INSTANCE.t("Nova Player sur télé, VLC sur tablette : gratuits sur Google Play."),
                "Nova Player · " + ligneLecteurExterne$installe(lecteurs, "org.courville.nova") + " : " + Tr.INSTANCE.t("Libre et gratuit, sans publicité, conçu pour Android TV : il lit très bien les vieux AVI et DivX. C’est le lecteur conseillé sur télé. À chercher sur Google Play : « Nova Video Player »."),
                "VLC · " + ligneLecteurExterne$installe(lecteurs, "org.videolan.vlc") + " : " + Tr.INSTANCE.t("Gratuit, sans publicité, libre. Il lit presque tous les formats, y compris les vieux AVI, DivX et MKV, avec leurs sous-titres. C’est le lecteur conseillé sur tablette ; sur certaines télés il montre le son sans l’image : prenez alors Nova Player. À chercher sur Google Play : « VLC for Android »."),
                Tr.INSTANCE.t("Selon le lecteur et l’appareil, la position regardée revient à quavoLix quand vous le fermez (« Reprendre », « ✓ Vu », Historique) ; sinon elle reste celle d’avant. Les sous-titres en ligne d’quavoLix ne s’appliquent pas dans l’autre lecteur."),
                Tr.INSTANCE.t("L’autre lecteur reçoit l’adresse de la vidéo, identifiant et mot de passe compris. N’installez des lecteurs que depuis Google Play. Le bouton « Autre lecteur » est dans la barre de lecture des films et des séries.")),
                "\n\n", null, null, null, 62).concat(installes.isEmpty() ? "\n\n" + Tr.INSTANCE.t("Aucun autre lecteur n’est installé pour le moment.") : "");
        String titre = Tr.INSTANCE.t("3 · Lecteur externe (dernier recours)");

        // The empty key stands for asking each time; enregistrerLecteur stores it as null.
        List choixFixes = ArrayUtils.listOf(new Pair("", Tr.INSTANCE.t("Demander à chaque fois")));

        ArrayList choixLecteurs = new ArrayList(IterableUtils.collectionSizeOrDefault(installes, 10));
        for (Object element : installes) {
            AutreLecteur.Lecteur lecteur = (AutreLecteur.Lecteur) element;
            choixLecteurs.add(new Pair(lecteur.getPaquet(), lecteur.getNom()));
        }

        List choix = CollectionUtils.plus(choixFixes, choixLecteurs);

        // The current value and the save action are lambdas, so the store is read and written only
        // when the row asks for it.
        LignesReglageKt.choiceRow(page, titre, sousTitre, choix, () -> lireLecteur(page, installes), paquet -> enregistrerLecteur(page, paquet), Libelles.INSTANCE.defaut(""));
    }

    /**
     * Returns « ✓ Installé » only when an entry matches the package through EqualsUtil.areEqual and is
     * installed; an unknown package also gives « Pas installé ».
     */
    private static final String ligneLecteurExterne$installe(List<AutreLecteur.Lecteur> lecteurs, String paquet) {
        for (AutreLecteur.Lecteur lecteur : lecteurs) {
            if (EqualsUtil.areEqual(lecteur.getPaquet(), paquet) && lecteur.getInstalle()) {
                return Tr.INSTANCE.t("✓ Installé");
            }
        }
        return Tr.INSTANCE.t("Pas installé");
    }

    /**
     * Returns the stored package only if one is stored and an installed player matches it through
     * EqualsUtil.areEqual, otherwise "" so that « Demander à chaque fois » is shown; for example, with VLC
     * stored but only Nova installed, the loop runs out and the result is "".
     */
    private static final String lireLecteur(SettingsPage page, List<AutreLecteur.Lecteur> lecteurs) {
        Iterator<AutreLecteur.Lecteur> it;
        String lecteurAlternatif = page.getStore$app().lecteurAlternatif();
        if (lecteurAlternatif == null || (lecteurs != null && lecteurs.isEmpty())) {
            it = null;
        } else {
            it = lecteurs.iterator();
        }
        if (it != null) {
            while (true) {
                if (!it.hasNext()) {
                    it = null;
                    break;
                }
                if (EqualsUtil.areEqual(it.next().getPaquet(), lecteurAlternatif)) {
                    break;
                }
            }
            if (it != null) {
                return lecteurAlternatif == null ? "" : lecteurAlternatif;
            }
        }
        return "";
    }

    /**
     * An empty key is saved as null, so choosing « Demander à chaque fois » clears the stored
     * player.
     */
    private static final Unit enregistrerLecteur(SettingsPage page, String paquet) {
        page.getStore$app().setLecteurAlternatif(paquet.length() == 0 ? null : paquet);
        return Unit.INSTANCE;
    }

    /**
     * Nom du lecteur externe réglé.
     */
    public static final String nomLecteurExterne(SettingsPage page) {
        // Gives « pas de lecteur externe » when nothing is installed, the name of the installed
        // player matching the stored package, or « lecteur externe au choix » when none matches or
        // nothing is stored.
        Object trouve;
        List lecteurs = AutreLecteur.INSTANCE.lecteurs(page.getActivity$app());
        final ArrayList installes = new ArrayList();
        for (Object element : lecteurs) {
            if (((AutreLecteur.Lecteur) element).getInstalle()) {
                installes.add(element);
            }
        }

        if (installes.isEmpty()) {
            return Tr.INSTANCE.t("pas de lecteur externe");
        }
        Iterator it = installes.iterator();
        while (true) {
            if (it.hasNext()) {
                trouve = it.next();
                if (EqualsUtil.areEqual(((AutreLecteur.Lecteur) trouve).getPaquet(), page.getStore$app().lecteurAlternatif())) {
                    break;
                }
            } else {
                trouve = null;
                break;
            }
        }
        AutreLecteur.Lecteur lecteur = (AutreLecteur.Lecteur) trouve;
        String nom = lecteur != null ? lecteur.getNom() : null;
        return nom == null ? Tr.INSTANCE.t("lecteur externe au choix") : nom;
    }

}
