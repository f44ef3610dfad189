/*
 * Builds the settings page for the TMDB key and the OpenSubtitles key and account, and runs their
 * tests. remplir reads the stored values on each draw to choose each row's status text, and gives
 * each row a handler object that holds this page. The public static methods only forward to
 * private bodies that do the work. Saving or clearing a value calls redessiner, so the status
 * texts are computed again. The TMDB test reads the key on the caller's thread, runs the network
 * check through enFond, and returns the outcome through surEcran before showing a message.
 */
package com.quavolix.app.telephone.reglages;

import android.widget.LinearLayout;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.metadata.TmdbClient;
import com.quavolix.app.opensubtitles.OpenSubtitlesDialogs;
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.Icone;
import com.quavolix.app.telephone.cadre.RegleTheme;

import unnamed.ArrayUtils;
import unnamed.EqualsUtil;
import unnamed.ErreurImpossible;
import unnamed.Failure;
import unnamed.KeySaveClick;
import unnamed.PageAction;
import unnamed.PageKeyAction;
import unnamed.Result;
import unnamed.StringUtils;
import kotlin.Unit;

/**
 * Rubrique « Comptes et clés » : la clé TMDB, la clé et le compte OpenSubtitles, leur test et leur
 * effacement. Chaque ligne affiche l'état actuel (enregistrée / pas de clé) et ouvre la saisie.
 */
public final class PageComptesCles extends PageRubrique {
    /**
     * The colour and icon shape for this section are fixed per page instance and are returned
     * unchanged by getCouleur and getForme.
     */
    private final int couleur = RegleTheme.Rubrique.INSTANCE.getLICENCE();
    private final Icone.Forme forme = Icone.Forme.LICENCE;

    public PageComptesCles(CadreTelephone cadre) {
        super(cadre);
    }

    @Override
    public String getTitre() {
        return Tr.INSTANCE.t("Comptes et clés");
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
        SettingsStore reglages = getReglages();
        // A new settings object is created on every fill, and that same instance is handed to the
        // key row's handler.
        OpenSubtitlesSettings os = new OpenSubtitlesSettings(getCadre().getActivity());
        String cleTmdb = reglages.tmdbApiKey();

        // The TMDB row counts a null, empty or whitespace-only key as missing. The test row has
        // neither a subtitle nor a status text.
        section(Tr.INSTANCE.t("Fiches des films et séries (TMDB)"),
                ArrayUtils.listOf(new LinearLayout[]{
                        Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Clé TMDB"), Tr.INSTANCE.t("Pour les résumés et les photos des acteurs."),
                                (cleTmdb != null && !StringUtils.isBlank(cleTmdb)) ? Tr.INSTANCE.t("Enregistrée") : Tr.INSTANCE.t("Pas de clé"),
                                () -> ouvrirCleTmdb(this, reglages)),
                        Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Tester la clé"), null, null,
                                new PageAction(this, (byte) 0))}));

        // The account row shows no status text at all when no account is saved, while the key row
        // shows Pas de clé.
        section(Tr.INSTANCE.t("Sous-titres en ligne (OpenSubtitles)"),
                ArrayUtils.listOf(new LinearLayout[]{
                        Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Clé OpenSubtitles"), Tr.INSTANCE.t("Pour trouver des sous-titres quand le film n’en a pas."),
                                os.hasKey() ? Tr.INSTANCE.t("Enregistrée") : Tr.INSTANCE.t("Pas de clé"),
                                () -> ouvrirCleOpenSubtitles(this, os)),
                        Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Compte OpenSubtitles"),
                                Tr.INSTANCE.t("Identifiant et mot de passe de votre compte opensubtitles.com : nécessaires pour télécharger (le quota du jour dépend du compte)."),
                                os.hasAccount() ? Tr.INSTANCE.t("Enregistré") : null,
                                new PageAction(this, (byte) 1)),
                        Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Tester la clé et le compte"), null, null,
                                new PageAction(this, (byte) 2)),
                        Lignes.INSTANCE.lien(getKit(), Tr.INSTANCE.t("Effacer la clé et le compte"), null, null,
                                new PageAction(this, (byte) 3))}));
    }

    /**
     * Test de la clé TMDB ({@code TmdbClient.testKey}) : acceptée / refusée par TMDB. Aucune clé
     * enregistrée -> rien à tester, on le dit.
     */
    private void testerTmdb() {
        // Only null counts as missing here. enregistrerCleTmdb stores null for a blank entry, so a
        // blank entry also ends up here.
        String cle = getReglages().tmdbApiKey();
        if (cle == null) {
            getCadre().message(Tr.INSTANCE.t("Aucune clé TMDB enregistrée."));
            return;
        }
        // The progress message is shown before the background job is queued.
        getCadre().message(Tr.INSTANCE.t("Test de la clé auprès de TMDB en cours…"));
        // The key is read now and passed into the job, so the job tests this value even if the
        // setting changes while it runs.
        getCadre().enFond(new PageKeyAction(this, cle, (byte) 1)); // le réseau jamais sur le thread de l'UI
    }

    /**
     * These public static methods only forward their arguments to the private bodies below, so any
     * change in behaviour belongs there.
     */
    public static Unit enregistrerCleTmdb(SettingsStore store, PageComptesCles page, String cle) {
        return enregistrerCleTmdbLambda(store, page, cle);
    }

    public static Unit afficherResultatTmdb(PageComptesCles page, Boolean valide) {
        return afficherResultatTmdbLambda(page, valide);
    }

    public static Unit afficherResultatOpenSubtitles(PageComptesCles page, String message) {
        return afficherResultatOpenSubtitlesLambda(page, message);
    }

    public static Unit ouvrirCompteOpenSubtitles(PageComptesCles page) {
        return ouvrirCompteOpenSubtitlesLambda(page);
    }

    public static Unit lancerTestTmdb(PageComptesCles page) {
        return lancerTestTmdbLambda(page);
    }

    public static Unit effacerOpenSubtitles(PageComptesCles page) {
        return effacerOpenSubtitlesLambda(page);
    }

    public static Unit ouvrirCleOpenSubtitles(PageComptesCles page, OpenSubtitlesSettings settings) {
        return ouvrirCleOpenSubtitlesLambda(page, settings);
    }

    public static Unit apresCompteOpenSubtitles(PageComptesCles page) {
        return apresCompteOpenSubtitlesLambda(page);
    }

    public static Unit testerTmdbEnFond(PageComptesCles page, String cle) {
        return testerTmdbEnFondLambda(page, cle);
    }

    public static Unit testerOpenSubtitles(PageComptesCles page) {
        return testerOpenSubtitlesLambda(page);
    }

    public static Unit enregistrerCleOpenSubtitles(OpenSubtitlesSettings settings, PageComptesCles page, String cle) {
        return enregistrerCleOpenSubtitlesLambda(settings, page, cle);
    }

    public static Unit ouvrirCleTmdb(PageComptesCles page, SettingsStore store) {
        return ouvrirCleTmdbLambda(page, store);
    }

    public static Unit resultatTestOpenSubtitles(PageComptesCles page, Boolean reussi, String message) {
        return resultatTestOpenSubtitlesLambda(page, reussi, message);
    }

    private static Unit testerOpenSubtitlesLambda(PageComptesCles page) {
        // Starts the combined key-and-account check through the dialogs helper, passing the
        // current activity and a handler tied to this page.
        OpenSubtitlesDialogs.INSTANCE.test(page.getCadre().getActivity(), (reussi, message) -> resultatTestOpenSubtitles(page, (Boolean) reussi, (String) message));
        return Unit.INSTANCE;
    }

    // Sans résultat du test, aucun message n'est affiché.
    private static Unit resultatTestOpenSubtitlesLambda(PageComptesCles page, Boolean reussi, String message) {
        if (reussi != null) {
            // The message is shown through surEcran, the same path the TMDB background test uses
            // to return its result.
            page.getCadre().surEcran(new PageKeyAction(page, message, (byte) 0));
        }
        return Unit.INSTANCE;
    }

    private static Unit afficherResultatOpenSubtitlesLambda(PageComptesCles page, String message) {
        page.getCadre().message(message);
        return Unit.INSTANCE;
    }

    private static Unit effacerOpenSubtitlesLambda(PageComptesCles page) {
        // Clears the stored key and account, then redraws so that both rows compute their status
        // again.
        OpenSubtitlesDialogs.INSTANCE.clear(page.getCadre().getActivity());
        page.redessiner();
        return Unit.INSTANCE;
    }

    private static Unit ouvrirCleTmdbLambda(PageComptesCles page, SettingsStore store) {
        // The entry field is prefilled with the stored key, which is null when no key is saved.
        SaisieCle.INSTANCE.ouvrir(page.getCadre(), Tr.INSTANCE.t("Clé TMDB"), store.tmdbApiKey(),
                new KeySaveClick(store, page, (byte) 7));
        return Unit.INSTANCE;
    }

    // Une clé vide efface la clé TMDB enregistrée.
    private static Unit enregistrerCleTmdbLambda(SettingsStore store, PageComptesCles page, String cle) {
        // For example, "   " becomes null and clears the key, while " abc " is stored exactly as
        // typed, with no trimming.
        store.setTmdbApiKey(StringUtils.isBlank(cle) ? null : cle);
        // The redraw updates the Enregistrée or Pas de clé text on the TMDB row.
        page.redessiner();
        return Unit.INSTANCE;
    }

    private static Unit lancerTestTmdbLambda(PageComptesCles page) {
        page.testerTmdb();
        return Unit.INSTANCE;
    }

    private static Unit ouvrirCleOpenSubtitlesLambda(PageComptesCles page, OpenSubtitlesSettings settings) {
        SaisieCle.INSTANCE.ouvrir(page.getCadre(), Tr.INSTANCE.t("Clé OpenSubtitles"), settings.apiKey(),
                new KeySaveClick(settings, page, (byte) 6));
        return Unit.INSTANCE;
    }

    private static Unit enregistrerCleOpenSubtitlesLambda(OpenSubtitlesSettings settings, PageComptesCles page, String cle) {
        // Unlike the TMDB path, the entered text goes to setApiKey with no blank check. Whether a
        // key counts as present is decided by OpenSubtitlesSettings.hasKey.
        settings.setApiKey(cle);
        page.redessiner();
        return Unit.INSTANCE;
    }

    private static Unit ouvrirCompteOpenSubtitlesLambda(PageComptesCles page) {
        OpenSubtitlesDialogs.INSTANCE.askAccount(page.getCadre().getActivity(), new PageAction(page, (byte) 4));
        return Unit.INSTANCE;
    }

    private static Unit apresCompteOpenSubtitlesLambda(PageComptesCles page) {
        // This only redraws, so the account row's Enregistré status is computed again after the
        // account dialog.
        page.redessiner();
        return Unit.INSTANCE;
    }

    // En arrière-plan : l'échec est consigné, puis le résultat (ou null) est affiché à l'écran.
    private static Unit testerTmdbEnFondLambda(PageComptesCles page, String cle) {
        Object resultat;
        try {
            // testKey may throw. Any Throwable is wrapped in a Failure, so success and error
            // travel as one value.
            resultat = new TmdbClient(cle).testKey();
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        // exceptionOrNull gives the wrapped Throwable for a Failure and null for a plain value, so
        // only failures are logged.
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("telephone", "tester la clé TMDB", erreur);
        }
        // A failure maps to null, which later shows the unreachable message. Otherwise the Boolean
        // from testKey passes through unchanged: true leads to Clé testée et valide and false to
        // Clé refusée.
        Boolean valide = (Boolean) (resultat instanceof Failure ? null : resultat);
        // The network part ran in the background, so the display step is handed to surEcran.
        page.getCadre().surEcran(() -> afficherResultatTmdb(page, valide));
        return Unit.INSTANCE;
    }

    // null : TMDB n'a pas pu être joint.
    private static Unit afficherResultatTmdbLambda(PageComptesCles page, Boolean valide) {
        CadreTelephone cadre = page.getCadre();
        String message;
        // The comparison uses equality instead of unboxing, so a null valide reaches the last
        // branch without a NullPointerException.
        if (EqualsUtil.areEqual(valide, Boolean.TRUE)) {
            message = Tr.INSTANCE.t("Clé testée et valide.");
        } else if (EqualsUtil.areEqual(valide, Boolean.FALSE)) {
            message = Tr.INSTANCE.t("Clé refusée par TMDB : vérifiez-la.");
        } else {
            // A non-null Boolean always equals TRUE or FALSE, so this branch only guards a case
            // the earlier tests already cover.
            if (valide != null) {
                ErreurImpossible.throwNoBranch();
                return null;
            }
            message = Tr.INSTANCE.t("TMDB injoignable pour le moment (ou lecture en cours) : clé non testée, réessayez plus tard.");
        }
        cadre.message(message);
        return Unit.INSTANCE;
    }
}
