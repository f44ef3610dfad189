/*
 * Builds the TV guide settings page. Its rows open the guide countries screen and the
 * channels-and-guides screen, start a guide update now, and pick the preferred genres for « Ce
 * soir ». The genre row's status is a comma-joined summary of the saved choice, rebuilt on each
 * remplir. The genre dialog edits a boolean array that matches Genre.values() index for index, and
 * saving writes every genre back and then redraws. A change made in the guides screen starts the
 * same background update as the manual row.
 */
package com.quavolix.app.telephone.reglages;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.telephone.Donnees;
import com.quavolix.app.telephone.TelephoneActivity;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.Icone;
import com.quavolix.app.telephone.cadre.RegleTheme;
import com.quavolix.app.tonight.Genre;
import com.quavolix.app.tonight.TvGenres;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.guides.PageMesChainesGuidesKt;
import com.quavolix.app.ui.guides.PageMesGuides;

import java.util.ArrayList;
import java.util.Set;

import unnamed.ArrayUtils;
import unnamed.ChainesCallback;
import unnamed.CollectionUtils;
import unnamed.FluxWrapper;
import unnamed.GenreCheckListener;
import unnamed.GenreLabel;
import unnamed.GuideClick;
import unnamed.SaveGenresClick;
import kotlin.Unit;

/**
 * Rubrique « Guide TV » : pays des guides, chaînes et leurs guides, mise à jour du guide, et
 * genres préférés de « Ce soir ».
 */
public final class PageGuideTv extends PageRubrique {
    /**
     * The colour and icon shape are fixed per page and are returned as they are by getCouleur and
     * getForme.
     */
    private final int couleur = RegleTheme.Rubrique.INSTANCE.getGUIDE();
    private final Icone.Forme forme = Icone.Forme.GUIDE;

    public PageGuideTv(CadreTelephone cadre) {
        super(cadre);
    }

    @Override
    public String getTitre() {
        return Tr.INSTANCE.t("Guide TV");
    }

    @Override
    public Icone.Forme getForme() {
        return forme;
    }

    @Override
    public int getCouleur() {
        return couleur;
    }

    @Override
    public void remplir() {
        section(Tr.INSTANCE.t("Guide TV"), ArrayUtils.listOf(new LinearLayout[]{
                Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Pays des guides"), Tr.INSTANCE.t("Les guides des pays utilisés pour vos chaînes"), null,
                        new GuideClick(this, (byte) 0)),
                Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Mes chaînes et leurs guides"), null, null,
                        new GuideClick(this, (byte) 1)),
                Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Mettre à jour maintenant"), Tr.INSTANCE.t("Les guides se mettent à jour en arrière-plan."), null,
                        new GuideClick(this, (byte) 2))}));
        // The status text comes from resumeGenres, so it follows the saved choice every time
        // remplir runs.
        section(Tr.INSTANCE.t("Ce soir"), ArrayUtils.listOf(
                Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Genres préférés de « Ce soir »"), Tr.INSTANCE.t("Les contenus pour adultes ne sont jamais proposés."),
                        resumeGenres(), new GuideClick(this, (byte) 3))));
    }

    /** Ouvre la sélection des genres préférés pour « Ce soir ». */
    private void choisirGenres() {
        // One Choice supplies the current selection and is then given to the save handler, which
        // writes the new selection through it.
        TvGenres.Choice choice = new TvGenres.Choice(getCadre().getActivity());
        Genre[] code = Genre.values(); // même ordre que la liste affichée
        // coches is indexed like code. The dialog listener changes this same array in place, and
        // the save handler reads it back.
        boolean[] coches = new boolean[code.length];
        Set<Genre> actuels = choice.selected();
        // For example, with three genres where only the second is selected, coches becomes {false,
        // true, false}.
        for (int i = 0; i < code.length; i++) {
            coches[i] = actuels.contains(code[i]);
        }
        ArrayList<String> libelles = new ArrayList<>(code.length);
        for (Genre genre : code) {
            libelles.add(genre.label());
        }
        // Annuler has no listener, so any boxes ticked in coches are dropped with the dialog; only
        // Enregistrer saves them.
        DialogButtons.INSTANCE.builder(getCadre().getActivity())
                .setTitle(Tr.INSTANCE.t("Genres préférés de « Ce soir »"))
                .setMultiChoiceItems(libelles.toArray(new String[0]), coches,
                        new GenreCheckListener(coches, (byte) 1))
                .setNegativeButton(Tr.INSTANCE.t("Annuler"), null)
                .setPositiveButton(Tr.INSTANCE.t("Enregistrer"), new SaveGenresClick(code, this, choice, coches, (byte) 2))
                .show();
    }

    private void majGuide() {
        Activity activite = getCadre().getActivity();
        // Only a TelephoneActivity gives access to the startup object that runs the update. In any
        // other activity the method does nothing, and no message is shown either.
        TelephoneActivity ta = activite instanceof TelephoneActivity ? (TelephoneActivity) activite : null;
        if (ta == null) return;
        getCadre().message(Tr.INSTANCE.t("Mise à jour du guide en arrière-plan…"));
        ta.getDemarrage$app().majGuide();
    }
    private void mesChaines() {
        Donnees d = getCadre().getDonnees();
        // When no data is loaded yet, the row does nothing.
        if (d != null) {
            PageMesChainesGuidesKt.ouvrirMesChainesGuides(getCadre().getActivity(), d.getProfile(), d.getEpg(), null, new ChainesCallback((byte) 7));
        }
    }

    private void mesGuides() {
        Donnees d = getCadre().getDonnees();
        if (d != null) {
            // Creating PageMesGuides is the whole action here; the instance is not kept.
            new PageMesGuides(getCadre().getActivity(), d.getEpg(), d.getProfile(), false, new FluxWrapper(this, (byte) 19));
        }
    }

    // Les genres préférés de « Ce soir », tels qu'ils se lisent au premier coup d'œil sur la ligne.
    private String resumeGenres() {
        // An empty selection shows Aucun instead of an empty string.
        Set<Genre> choisis = new TvGenres.Choice(getCadre().getActivity()).selected();
        if (choisis.isEmpty()) {
            return Tr.INSTANCE.t("Aucun");
        }
        Genre[] code = Genre.values(); // l'ordre de la liste, pas celui de la sélection
        ArrayList<Genre> selectionnes = new ArrayList<>();
        for (Genre g : code) {
            if (choisis.contains(g)) {
                selectionnes.add(g);
            }
        }
        // Joins the genre labels with ", " and passes 30 as the element limit. For example, two
        // selected genres give "label1, label2".
        return CollectionUtils.joinToString(selectionnes, ", ", null, null, new GenreLabel((byte) 8), 30);
    }

    public static Unit apresMesGuides(PageGuideTv page, boolean modifie) {
        return apresMesGuidesLambda(page, modifie);
    }

    public static Unit ouvrirMesChaines(PageGuideTv page) {
        return ouvrirMesChainesLambda(page);
    }

    public static Unit lancerMajGuide(PageGuideTv page) {
        return lancerMajGuideLambda(page);
    }

    public static void enregistrerGenres(Genre[] genres, PageGuideTv page, TvGenres.Choice choice, boolean[] coches,
            DialogInterface dialogue, int bouton) {
        enregistrerGenresLambda(genres, page, choice, coches, dialogue, bouton);
    }

    public static Unit ouvrirMesGuides(PageGuideTv page) {
        return ouvrirMesGuidesLambda(page);
    }

    public static CharSequence libelleGenre(Genre genre) {
        return libelleGenreLambda(genre);
    }

    public static void cocherGenre(boolean[] coches, DialogInterface dialogue, int index, boolean coche) {
        cocherGenreLambda(coches, dialogue, index, coche);
    }

    public static Unit ouvrirChoixGenres(PageGuideTv page) {
        return ouvrirChoixGenresLambda(page);
    }

    public static Unit apresMesChaines() {
        return apresMesChainesLambda();
    }

    // Enregistre chaque genre selon sa case, dans l'ordre de Genre.values().
    private static void enregistrerGenresLambda(Genre[] genres, PageGuideTv page, TvGenres.Choice choice,
            boolean[] coches, DialogInterface dialogue, int bouton) {
        // index walks in step with coches, so genres and coches must come from the same
        // Genre.values() order. A shorter coches would throw ArrayIndexOutOfBoundsException.
        int index = 0;
        for (Genre genre : genres) {
            // Every genre is written, including unchecked ones, which are written with false.
            choice.set(genre, coches[index]);
            index++;
        }
        page.redessiner();
    }

    private static void cocherGenreLambda(boolean[] coches, DialogInterface dialogue, int index, boolean coche) {
        // This only records the new state of the box; the dialog and its buttons are not touched.
        coches[index] = coche;
    }

    private static Unit apresMesChainesLambda() {
        // Nothing needs to happen after the channels screen closes.
        return Unit.INSTANCE;
    }

    // Une modification des guides relance la mise à jour.
    private static Unit apresMesGuidesLambda(PageGuideTv page, boolean modifie) {
        if (modifie) {
            page.majGuide();
        }
        return Unit.INSTANCE;
    }

    private static Unit ouvrirMesGuidesLambda(PageGuideTv page) {
        page.mesGuides();
        return Unit.INSTANCE;
    }

    private static Unit ouvrirMesChainesLambda(PageGuideTv page) {
        page.mesChaines();
        return Unit.INSTANCE;
    }

    private static Unit lancerMajGuideLambda(PageGuideTv page) {
        page.majGuide();
        return Unit.INSTANCE;
    }

    private static Unit ouvrirChoixGenresLambda(PageGuideTv page) {
        page.choisirGenres();
        return Unit.INSTANCE;
    }

    private static CharSequence libelleGenreLambda(Genre genre) {
        // This returns the same label text as the genre dialog's list.
        return genre.label();
    }
}
