/*
 * Builds the language settings page as two sections: an Appli section with one row for the app's
 * display language, and a Lecture section with rows for audio language, subtitle language and the
 * online-subtitle key. Each row's current value is read once when remplir runs, from Tr for the
 * app language and from TrackPreferences for audio and subtitles. Tapping a row opens a list
 * dialog through choisir, and the chosen index is mapped back to a stored code. Audio and subtitle
 * choices then redraw the page, while an app-language choice saves it and restarts the app.
 */
package com.quavolix.app.telephone.reglages;

import android.widget.LinearLayout;

import com.quavolix.app.i18n.Restart;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.playback.TrackPreferences;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.Icone;
import com.quavolix.app.telephone.cadre.RegleTheme;
import com.quavolix.app.ui.common.DialogButtons;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import kotlin.Unit;

// La langue du son, les sous-titres, et la langue de l'appli — tout ce qui concerne la langue.
public final class PageLangue extends PageRubrique {
    private final int couleur = RegleTheme.Rubrique.INSTANCE.getLANGUE();
    private final Icone.Forme forme = Icone.Forme.LANGUE;

    public PageLangue(CadreTelephone cadre) {
        super(cadre);
    }

    @Override
    public String getTitre() {
        return Tr.INSTANCE.t("Langue et sous-titres");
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
        // prefs and langues are captured by the row callbacks below, so every dialog writes
        // through this same TrackPreferences and indexes into this same list.
        final TrackPreferences prefs = new TrackPreferences(getCadre().getActivity());
        final List<Pair> langues = (List) TrackPreferences.Companion.getLANGUAGES();

        final Tr tr = Tr.INSTANCE;

        // Finds the entry whose code equals the current app language, stopping at the first match;
        // when none matches, langueAppli stays null and the row gets a null value.
        Pair langueAppli = null;
        for (Pair row : tr.getLANGUAGES()) {
            if (EqualsUtil.areEqual(row.getFirst(), tr.getLanguage())) {
                langueAppli = row;
                break;
            }
        }
        final LinearLayout ligneLangueAppli = Lignes.INSTANCE.lien(
                getKit(),
                tr.t("Langue de l\u2019appli"),
                null,
                langueAppli != null ? (String) langueAppli.getSecond() : null,
                () -> {
                    // Names are added in the order of tr.getLANGUAGES(), so position n in the
                    // dialog is entry n of that list, which is what the callback relies on.
                    final ArrayList<String> noms = new ArrayList<>(IterableUtils.collectionSizeOrDefault(tr.getLANGUAGES(), 10));
                    for (Pair pays : tr.getLANGUAGES()) {
                        noms.add((String) pays.getSecond());
                    }
                    choisir(
                            tr.t("Langue de l\u2019appli"),
                            noms,
                            indice -> {
                                final Pair choisi = tr.getLANGUAGES().get((Integer) indice);
                                // The choice is saved before the restart so the relaunched app
                                // starts in the new language; no redraw is done here because the
                                // restart follows.
                                tr.set(getCadre().getActivity(), (String) choisi.getFirst());
                                // On relance l'appli avec la nouvelle langue
                                Restart.INSTANCE.now(getCadre().getActivity());
                                return Unit.INSTANCE;
                            }
                    );
                    return Unit.INSTANCE;
                }
        );

        section(tr.t("Appli"), ArrayUtils.listOf(ligneLangueAppli));


        final String audio = prefs.audioLanguage();
        final LinearLayout ligneAudio = Lignes.INSTANCE.lien(
                getKit(),
                tr.t("Langue du son"),
                null,
                valeurLangue(langues, audio, tr.t("Automatique")),
                () -> {
                    final ArrayList<String> noms = new ArrayList<>(IterableUtils.collectionSizeOrDefault(langues, 10));
                    for (Pair aide : langues) {
                        noms.add(tr.t((String) aide.getSecond()));
                    }
                    // Automatique is put first, shifting every language down by one: with three
                    // languages the dialog has four items, and index 2 selects langues.get(1).
                    final List<String> choix = CollectionUtils.plus(ArrayUtils.listOf(tr.t("Automatique")), noms);
                    choisir(tr.t("Langue du son"), choix, indice -> {

                        // Index 0 stores null, which is how Automatique is kept; any other index
                        // undoes the shift of one.
                        prefs.setAudioLanguage((Integer) indice == 0 ? null : (String) langues.get((Integer) indice - 1).getFirst());
                        redessiner();
                        return Unit.INSTANCE;

                    });
                    return Unit.INSTANCE;
                }
        );


        // The stored subtitle value has three forms: null for Automatique, the string off for
        // Aucun, or a language code; a code not found in langues is shown as the raw code itself.
        final String sousTitres = prefs.subtitleLanguage();

        final LinearLayout ligneSousTitres = Lignes.INSTANCE.lien(
                getKit(),
                tr.t("Sous-titres"),
                null,
                sousTitres == null ? tr.t("Automatique") : (sousTitres.equals("off") ? tr.t("Aucun") : valeurLangue(langues, sousTitres, sousTitres)),
                () -> {
                    // En plus de « Automatique », les sous-titres ont le choix « Aucun » (enregistré comme "off")
                    final ArrayList<String> noms = new ArrayList<>(IterableUtils.collectionSizeOrDefault(langues, 10));
                    for (Pair aide : langues) {
                        noms.add(tr.t((String) aide.getSecond()));
                    }
                    // Two fixed entries come first, so languages start at index 2.
                    final List<String> choix = CollectionUtils.plus(ArrayUtils.listOf(new String[]{tr.t("Automatique"), tr.t("Aucun")}), noms);

                    choisir(tr.t("Sous-titres"), choix, indice -> {
                        // Example: index 0 saves null, index 1 saves off, index 2 saves
                        // langues.get(0).code and index 4 saves langues.get(2).code.
                        prefs.setSubtitleLanguage(
                                (Integer) indice == 0 ? null :
                                        ((Integer) indice == 1 ? "off" : (String) langues.get((Integer) indice - 2).getFirst())
                        );
                        redessiner();
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                }
        );

        // Only hasKey is read here, to pick one of two titles; the row itself just opens
        // PageComptesCles, where the key is managed.
        final OpenSubtitlesSettings os = new OpenSubtitlesSettings(getCadre().getActivity());
        final LinearLayout ligneOpenSubtitles = Lignes.INSTANCE.lien(
                getKit(),
                tr.t(os.hasKey() ? "Sous-titres en ligne : clé enregistrée" : "Sous-titres en ligne : pas de clé"),
                tr.t("Quand un film n\u2019a pas de sous-titres, quavoLix les cherche sur OpenSubtitles. La clé et le compte se règlent dans Comptes et clés."),
                null,
                () -> {
                    getCadre().ouvrir(new PageComptesCles(getCadre()));
                    return Unit.INSTANCE;
                }
        );

        section(tr.t("Lecture"), ArrayUtils.listOf(new LinearLayout[]{ligneAudio, ligneSousTitres, ligneOpenSubtitles}));
    }

    /**
     * Shared by all three language rows: shows choix as a list and passes the clicked position to
     * action, which each caller casts back to Integer; Fermer has no listener, so closing leaves
     * the setting unchanged.
     */
    private void choisir(String titre, List<String> choix, Function1 action) {
        DialogButtons.INSTANCE.builder(getCadre().getActivity()).setTitle(titre)
                .setItems(choix.toArray(new String[0]), (dialogue, indice) -> action.invoke(indice))
                .setNegativeButton(Tr.INSTANCE.t("Fermer"), null).show();
    }

    // Le nom traduit de la première langue de ce code, ou la valeur de repli si elle n'existe pas ou n'a pas de nom
    private static String valeurLangue(List<Pair> langues, String code, String repli) {
        // Linear search in list order, so if two entries share a code the first one's label is
        // used, translated through Tr before it is returned.
        for (Pair aide : langues) {
            if (EqualsUtil.areEqual(aide.getFirst(), code)) {
                final String label = (String) aide.getSecond();
                return label != null ? Tr.INSTANCE.t(label) : repli;
            }
        }
        return repli;
    }
}
