/*
 * Builds the remote-control view of a film or series detail screen from its state object, as a
 * PontTelecommande.Fiche made of display-ready text. Both builders first check that the requested
 * id is the state's own id or one of its version ids. They then assemble a subtitle from the
 * non-blank metadata, a resume time from the item to play, and the list for that kind: versions
 * for films, seasons and episodes for series. The other kind's lists are passed as EmptyList.
 */
package com.quavolix.app.telecommande;

import com.quavolix.app.fiche.EpisodeFiche;
import com.quavolix.app.fiche.EtatFicheFilm;
import com.quavolix.app.fiche.EtatFicheSerie;
import com.quavolix.app.fiche.SaisonFiche;
import com.quavolix.app.fiche.VersionFiche;
import com.quavolix.app.fiche.VersionSerieFiche;
import com.quavolix.app.ui.catalogue.TexteHorloge;
import com.quavolix.app.ui.marvin.catalogue.RegleEpisodes;

import java.util.ArrayList;
import java.util.List;

import unnamed.EmptyList;
import unnamed.CollectionUtils;
import unnamed.ArrayUtils;
import unnamed.IterableUtils;
import unnamed.StringUtils;
import unnamed.EqualsUtil;
import unnamed.ThemeColors;

/**
 * Conversion des états de fiche (film, série) en fiche pour la télécommande.
 */
public final class FicheTelecommande {
    public static final FicheTelecommande INSTANCE = new FicheTelecommande();

    private FicheTelecommande() {}

    /**
     * Only a strictly positive position is formatted as clock text. Zero, a negative value or a
     * null result from TexteHorloge gives "", so an item never started shows no resume time.
     */
    private static String reprise(long positionMs) {
        if (positionMs > 0) {
            String c = TexteHorloge.INSTANCE.clock(positionMs);
            return c != null ? c : "";
        }
        return "";
    }

    /** Construit la fiche pont de l'écran détail d'un film ; null si l'id ne correspond pas. */
    public static final PontTelecommande.Fiche film(EtatFicheFilm etat, String id) {
        // An id naming one of the film's versions is accepted as well as the film id itself. With
        // no match the result is null, and it is always null when the version list is empty.
        boolean match = EqualsUtil.areEqual(etat.getId(), id);
        if (!match) {
            List<VersionFiche> vs = etat.getVersions();
            if (vs.isEmpty()) return null;
            boolean trouve = false;
            for (VersionFiche v : vs) {
                if (EqualsUtil.areEqual(v.getId(), id)) { trouve = true; break; }
            }
            if (!trouve) return null;
        }
        // Seules les valeurs non vides entrent dans le sous-titre.
        ArrayList<String> valeurs = ArrayUtils.filterNotNull(
                new String[]{etat.getAnnee(), etat.getDuree(), etat.getGenre(), etat.getPays()});
        List<String> parts = new ArrayList<>();
        for (String valeur : valeurs) {
            if (!StringUtils.isBlank(valeur)) parts.add(valeur);
        }
        // Parts are joined with a spaced middle dot, so year and genre come out as year  ·  genre,
        // and blank values leave no empty slot.
        String sousTitre = CollectionUtils.joinToString(parts, "  ·  ", null, null, null, 62);
        String repriseTexte = "";
        VersionFiche aLire = etat.getVersionALire();
        // The resume time comes from the version to play; with none it stays "", and the id below
        // also falls back to "".
        if (aLire != null) repriseTexte = reprise(aLire.getPositionMs());
        VersionFiche aLire2 = etat.getVersionALire();
        String idAlire = aLire2 != null ? aLire2.getId() : null;
        if (idAlire == null) idAlire = "";
        List<PontTelecommande.Version> versions =
                new ArrayList<>(IterableUtils.collectionSizeOrDefault(etat.getVersions(), 10));
        // Each version gets resume text from its own position, independently of the version to
        // play.
        for (VersionFiche v : etat.getVersions()) {
            versions.add(new PontTelecommande.Version(
                    v.getId(), v.getNom(), INSTANCE.reprise(v.getPositionMs())));
        }
        // The busy argument is true while loading or while versions are still incomplete. Films
        // pass 0 for the open season.
        return new PontTelecommande.Fiche(
                "films",
                etat.getId(),
                etat.getTitre(),
                sousTitre,
                etat.getNote() != null ? etat.getNote() : "",
                etat.getResume(),
                etat.getAffiche(),
                etat.getChargement() || !etat.getVersionsCompletes(),
                repriseTexte,
                idAlire,
                versions,
                EmptyList.INSTANCE,
                0,
                EmptyList.INSTANCE);
    }

    /** Construit la fiche pont de l'écran détail d'une série ; null si l'id ne correspond pas. */
    public static final PontTelecommande.Fiche serie(EtatFicheSerie etat, String id) {
        // Same id rule as for films, checked against the series versions.
        boolean match = EqualsUtil.areEqual(etat.getId(), id);
        if (!match) {
            List<VersionSerieFiche> vs = etat.getVersions();
            if (vs.isEmpty()) return null;
            boolean trouve = false;
            for (VersionSerieFiche v : vs) {
                if (EqualsUtil.areEqual(v.getId(), id)) { trouve = true; break; }
            }
            if (!trouve) return null;
        }
        // Seules les valeurs non vides entrent dans le sous-titre.
        ArrayList<String> valeurs = ArrayUtils.filterNotNull(
                new String[]{etat.getAnnee(), etat.getSaisonsTexte(), etat.getEpisodesTexte()});
        List<String> parts = new ArrayList<>();
        for (String valeur : valeurs) {
            if (!StringUtils.isBlank(valeur)) parts.add(valeur);
        }
        String sousTitre = CollectionUtils.joinToString(parts, "  ·  ", null, null, null, 62);
        EpisodeFiche cible = etat.getCible();
        // Resume time and id come from the target episode. A null target counts as position 0,
        // which gives empty resume text and an empty id.
        String repriseTexte = reprise(cible != null ? cible.getPositionMs() : 0);
        EpisodeFiche cible2 = etat.getCible();
        String cibleId = cible2 != null ? cible2.getId() : null;
        if (cibleId == null) cibleId = "";

        List<PontTelecommande.Saison> saisons =
                new ArrayList<>(IterableUtils.collectionSizeOrDefault(etat.getSaisons(), 10));
        for (SaisonFiche s : etat.getSaisons()) {
            saisons.add(new PontTelecommande.Saison(s.getNom(), s.getEpisodes()));
        }
        int saisonOuverte = etat.getSaisonOuverte();

        List<PontTelecommande.Episode> episodes =
                new ArrayList<>(IterableUtils.collectionSizeOrDefault(etat.getEpisodes(), 10));
        for (EpisodeFiche e : etat.getEpisodes()) {
            String id2 = e.getId();
            String ligne = e.getLigne();
            String etatEp;
            // A watched episode shows a check mark, one in progress a play sign, and any other
            // state nothing.
            switch (e.getEtat()) {
                case VU: etatEp = "✓"; break;
                case EN_COURS: etatEp = "▶"; break;
                default: etatEp = ""; break;
            }
            Float prog = e.getProgression();
            String progTexte;
            // A percentage replaces the duration only for an episode in progress that has a
            // progression: 0.456 becomes (int) 45.6 = 45, formatted with a " %" suffix. Otherwise
            // the duration is shown, or "" when it is absent.
            if (prog != null && e.getEtat() == RegleEpisodes.Etat.EN_COURS) {
                progTexte = ThemeColors.concat((int)(prog * 100), " %");
            } else {
                progTexte = e.getDuree() != null ? e.getDuree() : "";
            }
            episodes.add(new PontTelecommande.Episode(id2, ligne, etatEp, progTexte));
        }

        // Busy is true while loading, or when no seasons are listed, saisonsAbsentes is set and
        // there is no target episode yet. Series pass an empty version list.
        return new PontTelecommande.Fiche(
                "series",
                etat.getId(),
                etat.getTitre(),
                sousTitre,
                etat.getNote() != null ? etat.getNote() : "",
                etat.getResume(),
                etat.getAffiche(),
                etat.getChargement() || (etat.getSaisons().isEmpty() && etat.getSaisonsAbsentes() != null && etat.getCible() == null),
                repriseTexte,
                cibleId,
                EmptyList.INSTANCE,
                saisons,
                saisonOuverte,
                episodes);
    }
}
