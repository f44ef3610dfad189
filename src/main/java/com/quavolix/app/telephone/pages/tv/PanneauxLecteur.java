/*
 * Builds the dialogs shown over the player: a program information box, a sound list and a subtitle
 * list, all created through DialogButtons on the frame's activity. The sound and subtitle lists
 * turn each track from MoteurLecture into a text row and hand the same track list to their click
 * callbacks, which come back through the static clicSon and clicSousTitres entries to the private
 * handlers. Those handlers map a row index back to a track, so the row order built in son and
 * sousTitres must match the index arithmetic in traiterSon and traiterSousTitres.
 */
package com.quavolix.app.telephone.pages.tv;

import android.content.DialogInterface;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.moteur.MoteurLecture;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.Kit;
import com.quavolix.app.telephone.pages.Commun;
import com.quavolix.app.telephone.reglages.FenetreSon;
import com.quavolix.app.tv.NomChaine;
import com.quavolix.app.tv.TvRepository;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.voixclaires.VoixClaires;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChoisirCodeCallback;
import unnamed.ResetGuideClick;
import unnamed.ThemeColors;
import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.StringUtils;

/**
 * Les petites fenêtres qui s'ouvrent par-dessus le lecteur.
 *
 *  - [infos]     : les informations sur le programme en cours.
 *  - [son]       : la piste audio et l'égaliseur.
 *  - [sousTitres] : la piste de sous-titres.
 */
public final class PanneauxLecteur {
    /**
     * Single shared instance; the constructor is private, so callers reach the instance methods
     * through INSTANCE.
     */
    public static final PanneauxLecteur INSTANCE = new PanneauxLecteur();

    private PanneauxLecteur() {}

    /** Appelé par la liste du son. */
    public static void clicSon(List<MoteurLecture.PisteProposee> pistes, MoteurLecture lecteur,
                               CadreTelephone cadre, DialogInterface d, int i) {
        traiterSon(pistes, lecteur, cadre, d, i);
    }

    /** Appelé par la liste des sous-titres. */
    public static void clicSousTitres(MoteurLecture lecteur, List<MoteurLecture.PisteProposee> pistes,
                                      DialogInterface d, int i) {
        traiterSousTitres(lecteur, pistes, d, i);
    }

    /**
     * Fenêtre d'informations sur le programme en cours.
     *
     * `program` : le programme EPG en cours s'il y en a un, sinon null  ;
     * `channel` : la chaîne, pour le nom à défaut de programme.
     */
    public static final void infos(CadreTelephone cadre, Kit kit, CatalogItem channel,
                      TvRepository.EpgProgram program) {
        String titre;
        // A program title wins over the channel name; with neither a program title nor a channel,
        // the method returns without showing any dialog.
        if (program != null && program.getTitle() != null) { titre = program.getTitle(); }
        else if (channel != null) { titre = NomChaine.INSTANCE.affiche(channel); }
        else { return; }
        // Start and end times appear only when a program exists; otherwise horaires stays null and
        // becomes an empty first paragraph below.
        String horaires = program != null ? ThemeColors.concat(Commun.INSTANCE.heure(program.getStartMillis()), " – ", Commun.INSTANCE.heure(program.getEndMillis())) : null;
        String desc = program != null ? program.getDescription() : null;
        String resume = horaires == null ? "" : horaires;
        String corps = desc == null ? "" : desc;
        // The second paragraph is the description, or a fixed no-summary sentence when StringUtils.isBlank
        // holds for it.
        Iterable<String> morceaux = ArrayUtils.listOf(new String[]{resume,
                StringUtils.isBlank(corps) ? Tr.INSTANCE.t("Pas de résumé pour cette émission.") : corps});
        // Les morceaux vides ne sont pas affichés.
        List<String> remplis = new ArrayList<>();
        for (String morceau : morceaux) {
            if (!StringUtils.isBlank(morceau)) { remplis.add(morceau); }
        }

        DialogButtons.INSTANCE.builder(cadre.getActivity())
                .setTitle(titre).setMessage(CollectionUtils.joinToString(remplis, "\n\n", null,null,null,62))
                .setPositiveButton(Tr.INSTANCE.t("Fermer"), null).show();
    }

    /**
     * Le réglage du son : les pistes audio, puis une ligne qui ouvre la fenêtre
     * des voix claires ou de l'égaliseur.
     */
    public static final void son(CadreTelephone cadre, Kit kit, MoteurLecture lecteur) {
        List<MoteurLecture.PisteProposee> pistes = lecteur.pistesAudio();
        // One slot more than the number of tracks, for the final sound-settings row.
        List<String> noms = new ArrayList<>(pistes.size() + 1);
        for (MoteurLecture.PisteProposee x : pistes) {
            String deb = (x.getSelected()) ? "✓ " : "";
            noms.add(deb + x.getLabel());
        }
        Tr tr = Tr.INSTANCE;
        // Whatever its label, this row is always last, at index pistes.size(), which is what
        // traiterSon relies on to open the sound window instead of selecting a track.
        String voix = (VoixClaires.INSTANCE.disponible()) ? tr.t("Voix claires ou égaliseur") : tr.t("Égaliseur");
        noms.add(voix);

        DialogButtons.INSTANCE.builder(cadre.getActivity())
                .setTitle(tr.t("Son"))
                .setItems(noms.toArray(new String[0]),
                        new ResetGuideClick(pistes, lecteur, cadre, (byte) 5))
                .setNegativeButton(tr.t("Fermer"), null).show();
    }

    /** Clic sur une ligne de la liste du son : piste audio choisie, ou détour par la fenêtre du son. */
    private static final void traiterSon(List<MoteurLecture.PisteProposee> pistes,
                                         MoteurLecture lecteur, CadreTelephone cadre,
                                         DialogInterface d, int i) {
        // With two audio tracks, rows 0 and 1 select those tracks and row 2, the extra last row,
        // opens FenetreSon.
        if (i < pistes.size()) { lecteur.choisirPisteAudio(pistes.get(i)); }
        else { FenetreSon.INSTANCE.ouvrir(cadre, lecteur); }
    }

    /** Clic sur une ligne de la liste des sous-titres : « Aucun » (0) ou la piste voulue. */
    private static final void traiterSousTitres(MoteurLecture lecteur,
                                                List<MoteurLecture.PisteProposee> pistes,
                                                DialogInterface d, int i) {
        // Row 0 is the « Aucun » row, so row i picks track i - 1: with three tracks, row 3 selects
        // pistes.get(2).
        if (i == 0) { lecteur.couperSousTitres(); }
        else { lecteur.choisirPisteSousTitres(pistes.get(i - 1)); }
    }

    /**
     * La piste de sous-titres : « Aucun » pour les couper, puis les pistes du flux.
     */
    public static final void sousTitres(CadreTelephone cadre, Kit kit, MoteurLecture lecteur) {
        List<MoteurLecture.PisteProposee> pistes = lecteur.pistesSousTitres();
        // Without subtitle tracks only a short message is shown and no list opens, so the handler
        // never sees a list holding only « Aucun ».
        if (pistes.isEmpty()) {
            cadre.message(Tr.INSTANCE.t("Pas de sous-titres sur cette chaîne"));
            return;
        }
        Tr tr = Tr.INSTANCE;
        List<String> aucun = ArrayUtils.listOf(tr.t("Aucun"));
        List<String> lignes = new ArrayList<>(pistes.size());
        for (MoteurLecture.PisteProposee x : pistes) {
            // Une coche devant la piste en cours.
            String deb = (x.getSelected()) ? "✓ " : "";
            lignes.add(deb + x.getLabel());
        }
        // « Aucun » must stay first, ahead of the tracks in their original order, to keep the
        // offset of one that traiterSousTitres subtracts.
        List<String> noms = CollectionUtils.plus(aucun, lignes);

        // The callback gets the same pistes list the rows were built from, so row indices line up
        // with tracks.
        DialogButtons.INSTANCE.builder(cadre.getActivity())
                .setTitle(tr.t("Sous-titres"))
                .setItems(noms.toArray(new String[0]),
                        new ChoisirCodeCallback(lecteur, pistes, (byte) 15))
                .setNegativeButton(tr.t("Fermer"), null).show();
    }
}
