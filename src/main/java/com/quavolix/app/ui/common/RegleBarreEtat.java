/*
 * Rules of the home status row, free of views: when the row may stand on screen (posee), which
 * background work it tells about and in which order (suivant, from a Releve read once a second),
 * whether a view shows a moving picture (imageVideo), and whether the row would cover something
 * the user can pick (recouvre). A new broadcast message takes the row for MESSAGE_TOURS rounds,
 * and the end text of a catalogue recording stays FIN_TOURS rounds; otherwise the first running
 * task in genre order is shown.
 */
package com.quavolix.app.ui.common;

import com.quavolix.app.epgcore.GuideLiveStatus;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RegleBarreEtat {
    public static final RegleBarreEtat INSTANCE = new RegleBarreEtat();
    /** Rounds (about one second each) a new message keeps the row. */
    public static final int MESSAGE_TOURS = 8;
    /** Rounds the end text of a catalogue recording stays. */
    public static final int FIN_TOURS = 5;

    private RegleBarreEtat() {}

    /** The row stands on the home screen or the TV list, never over a playing picture. */
    public final boolean posee(SettingsStore.InterfaceLayout layout, boolean accueil, boolean tv, boolean pleinEcran, boolean videoAlEcran) {
        return (accueil || tv) && !pleinEcran && !videoAlEcran;
    }

    /** A video view counts as a picture on screen when shown with a player that has no problem. */
    public final boolean imageVideo(boolean montree, boolean lecteur, boolean problemes) {
        return montree && lecteur && !problemes;
    }

    public final boolean recouvre(Zone zone, List<Zone> zones) {
        for (Zone autre : zones) {
            if (zone.gauche < autre.droite && autre.gauche < zone.droite && zone.haut < autre.bas && autre.haut < zone.bas) {
                return true;
            }
        }
        return false;
    }

    /** The running tasks of the releve, in genre order. */
    public final List<Tache> taches(Releve r) {
        ArrayList<Tache> taches = new ArrayList<>();
        Tr tr = Tr.INSTANCE;
        if (r.catalogueEnGenericite) {
            taches.add(new Tache(Genre.CATALOGUE, tr.t("Mise à jour du catalogue…"), null));
        }
        if (r.texteEnregistrementCatalogue != null) {
            taches.add(new Tache(Genre.ENREGISTREMENT, r.texteEnregistrementCatalogue, null));
        }
        if (r.enCours && !r.silence) {
            if (r.progression != null && r.progression.getTotal() > 0) {
                taches.add(new Tache(Genre.GUIDE, tr.f("Guide : %1$s %2$d / %3$d", r.progression.getLabel(), r.progression.getFaits(), r.progression.getTotal()),
                        (float) r.progression.getFaits() / r.progression.getTotal()));
            } else if (r.total > 0) {
                taches.add(new Tache(Genre.GUIDE, tr.f("Guide : %1$d chaînes prêtes sur %2$d", r.prets, r.total), (float) r.prets / r.total));
            } else if (r.pourcentGuide != null) {
                taches.add(new Tache(Genre.GUIDE, tr.f("Guide : téléchargement %1$d %%", r.pourcentGuide), r.pourcentGuide / 100f));
            } else if (r.octetsGuide > 0) {
                taches.add(new Tache(Genre.GUIDE, tr.f("Guide : %1$d Mo reçus", r.octetsGuide / 1_000_000L), null));
            } else {
                taches.add(new Tache(Genre.GUIDE, tr.t("Préparation du guide…"), null));
            }
        }
        if (r.fusionEnCours) {
            taches.add(new Tache(Genre.FUSION, tr.t("Guide : rattachement aux chaînes…"), null));
        }
        if (r.chainesEnCours != null && r.chainesEnCours.getFirst() instanceof Number && r.chainesEnCours.getSecond() instanceof Number) {
            int fait = ((Number) r.chainesEnCours.getFirst()).intValue();
            int total = ((Number) r.chainesEnCours.getSecond()).intValue();
            taches.add(new Tache(Genre.CHAINES, tr.f("Recherche de guides pour les chaînes : %1$d / %2$d", fait, total),
                    total > 0 ? (float) fait / total : null));
        }
        if (r.causeLogos) {
            taches.add(new Tache(Genre.LOGOS, tr.t("Logos des chaînes…"), null));
        }
        if (r.completionVerrouillee) {
            taches.add(new Tache(Genre.FICHES, tr.t("Fiches des films et séries…"), null));
        }
        if (r.travailIndex != null) {
            taches.add(new Tache(Genre.INDEX, tr.t("Index de recherche…"), r.travailIndex));
        }
        if (r.ancienGuideEnRangement) {
            taches.add(new Tache(Genre.RANGEMENT, tr.t("Rangement de l'ancien guide…"), null));
        }
        if (r.raisonArretGuide) {
            taches.add(new Tache(Genre.ARRET, tr.t("Guide en pause"), null));
        }
        if (r.guideFournisseurAncien != null) {
            taches.add(new Tache(Genre.AVIS, r.guideFournisseurAncien, null));
        }
        Collections.sort(taches, new TachesParGenre<Tache>());
        return taches;
    }

    public final Resultat suivant(Memoire memoire, Releve r, long maintenantMs) {
        Message message = r.message;
        // A message not seen yet takes the row for MESSAGE_TOURS rounds.
        boolean nouveau = message != null && (memoire.message == null || memoire.message.no != message.no);
        int toursMessage = nouveau ? MESSAGE_TOURS : Math.max(0, memoire.toursMessage - 1);
        Message retenu = message != null ? message : memoire.message;
        String fin = r.finEnregistrementCatalogue;
        boolean nouvelleFin = fin != null && !fin.equals(memoire.fin);
        int toursFin = nouvelleFin ? FIN_TOURS : Math.max(0, memoire.toursFin - 1);
        String finRetenue = fin != null ? fin : memoire.fin;

        Affichage affichage;
        if (toursMessage > 0 && retenu != null) {
            affichage = new Affichage(retenu.texte, false, null);
        } else if (toursFin > 0 && finRetenue != null) {
            affichage = new Affichage(finRetenue, false, null);
        } else {
            List<Tache> taches = taches(r);
            if (taches.isEmpty()) {
                affichage = null;
            } else {
                Tache premiere = taches.get(0);
                boolean travail = premiere.genre != Genre.AVIS && premiere.genre != Genre.ARRET;
                affichage = new Affichage(premiere.texte, travail, premiere.avancement);
            }
        }
        return new Resultat(new Memoire(affichage != null, retenu, toursMessage, finRetenue, toursFin), affichage);
    }

    /** Kinds of background work, in the order the row prefers them. */
    public enum Genre {
        CATALOGUE, ENREGISTREMENT, GUIDE, FUSION, CHAINES, LOGOS, FICHES, INDEX, RANGEMENT, ARRET, AVIS
    }

    public static final class Tache {
        private final Genre genre;
        final String texte;
        final Float avancement;

        public Tache(Genre genre, String texte, Float avancement) {
            this.genre = genre;
            this.texte = texte;
            this.avancement = avancement;
        }

        public final Genre getGenre() {
            return genre;
        }
    }

    /** A rectangle in window coordinates. */
    public static final class Zone {
        final int gauche;
        final int haut;
        final int droite;
        final int bas;

        public Zone(int gauche, int haut, int droite, int bas) {
            this.gauche = gauche;
            this.haut = haut;
            this.droite = droite;
            this.bas = bas;
        }
    }

    /** A message broadcast to the row, numbered so each is shown once. */
    public static final class Message {
        final int no;
        final String texte;
        final long instantMs;

        public Message(int no, String texte, long instantMs) {
            this.no = no;
            this.texte = texte;
            this.instantMs = instantMs;
        }
    }

    /** What the row shows: a text, whether work runs (the mascot moves), and a progress or null. */
    public static final class Affichage {
        private final String texte;
        private final boolean travail;
        private final Float avancement;

        public Affichage(String texte, boolean travail, Float avancement) {
            this.texte = texte;
            this.travail = travail;
            this.avancement = avancement;
        }

        public final String getTexte() {
            return texte;
        }

        public final boolean getTravail() {
            return travail;
        }

        public final Float getAvancement() {
            return avancement;
        }
    }

    /** What the rule keeps from one round to the next. */
    public static final class Memoire {
        final boolean montree;
        final Message message;
        final int toursMessage;
        final String fin;
        final int toursFin;

        public Memoire(boolean montree, Message message, int toursMessage, String fin, int toursFin) {
            this.montree = montree;
            this.message = message;
            this.toursMessage = toursMessage;
            this.fin = fin;
            this.toursFin = toursFin;
        }

        /** Each bit of masque set takes the default of one field, in order: nothing shown and nothing kept. */
        public Memoire(boolean montree, Message message, int toursMessage, String fin, int toursFin, int masque, DefaultConstructorMarker marqueur) {
            this((masque & 1) != 0 ? false : montree, (masque & 2) != 0 ? null : message,
                    (masque & 4) != 0 ? 0 : toursMessage, (masque & 8) != 0 ? null : fin, (masque & 16) != 0 ? 0 : toursFin);
        }
    }

    public static final class Resultat {
        private final Memoire memoire;
        private final Affichage affichage;

        public Resultat(Memoire memoire, Affichage affichage) {
            this.memoire = memoire;
            this.affichage = affichage;
        }

        public final Memoire getMemoire() {
            return memoire;
        }

        public final Affichage getAffichage() {
            return affichage;
        }
    }

    /** One reading of the background work, taken off the main thread. */
    public static final class Releve {
        final boolean catalogueEnGenericite;
        final boolean silence;
        final long octetsGuide;
        final Integer pourcentGuide;
        final GuideLiveStatus.Progression progression;
        final boolean enCours;
        final int prets;
        final int total;
        final boolean fusionEnCours;
        final boolean ancienGuideEnRangement;
        final boolean completionVerrouillee;
        final boolean causeLogos;
        final Pair<?, ?> chainesEnCours;
        final boolean raisonArretGuide;
        final Message message;
        final String texteEnregistrementCatalogue;
        final String finEnregistrementCatalogue;
        final String guideFournisseurAncien;
        final Float travailIndex;

        public Releve(boolean catalogueEnGenericite, boolean silence, long octetsGuide, Integer pourcentGuide,
                      GuideLiveStatus.Progression progression, boolean enCours, int prets, int total,
                      boolean fusionEnCours, boolean ancienGuideEnRangement, boolean completionVerrouillee,
                      boolean causeLogos, Pair<?, ?> chainesEnCours, boolean raisonArretGuide, Message message,
                      String texteEnregistrementCatalogue, String finEnregistrementCatalogue,
                      String guideFournisseurAncien, Float travailIndex) {
            this.catalogueEnGenericite = catalogueEnGenericite;
            this.silence = silence;
            this.octetsGuide = octetsGuide;
            this.pourcentGuide = pourcentGuide;
            this.progression = progression;
            this.enCours = enCours;
            this.prets = prets;
            this.total = total;
            this.fusionEnCours = fusionEnCours;
            this.ancienGuideEnRangement = ancienGuideEnRangement;
            this.completionVerrouillee = completionVerrouillee;
            this.causeLogos = causeLogos;
            this.chainesEnCours = chainesEnCours;
            this.raisonArretGuide = raisonArretGuide;
            this.message = message;
            this.texteEnregistrementCatalogue = texteEnregistrementCatalogue;
            this.finEnregistrementCatalogue = finEnregistrementCatalogue;
            this.guideFournisseurAncien = guideFournisseurAncien;
            this.travailIndex = travailIndex;
        }
    }
}
