/*
 * Wraps a deferred call as a Function0: it stores a target and an argument, and on invoke() it
 * uses a byte kind to pick one of thirty static helpers, casting both values to that helper's
 * parameter types. Kinds 0 to 28 each map to one call, and any other kind falls through to the
 * version-choice call on a film page. The casts only run inside invoke(), so a target or argument
 * of the wrong type throws ClassCastException when the action fires, not when it is built.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.quavolix.app.MainActivity;
import com.quavolix.app.catalog.SyncProgress;
import com.quavolix.app.epg.EpgPage;
import com.quavolix.app.fiche.LectureFilm;
import com.quavolix.app.fiche.VersionFiche;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.hote.MessagesServeurHoteKt;
import com.quavolix.app.hote.NavigationKt;
import com.quavolix.app.licence.MessageServeur;
import com.quavolix.app.lofareplay.LofaReplayLecteur;
import com.quavolix.app.lofareplay.ReplayRepository;
import com.quavolix.app.lofavod.LofaVod;
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.recherche.Trouve;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.telephone.Donnees;
import com.quavolix.app.telephone.demarrage.MenageTelephone;
import com.quavolix.app.telephone.demarrage.MiseAJourTelephone;
import com.quavolix.app.telephone.demarrage.PageAttente;
import com.quavolix.app.telephone.pages.PageAccueil;
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm;
import com.quavolix.app.telephone.pages.plus.PageActeur;
import com.quavolix.app.telephone.pages.plus.PageFavoris;
import com.quavolix.app.telephone.reglages.PageAbonnements;
import com.quavolix.app.telephone.reglages.PageActivationLicence;
import com.quavolix.app.telephone.reglages.PageComptesCles;
import com.quavolix.app.telephone.reglages.PageFamille;
import com.quavolix.app.telephone.reglages.RegleActivationTelephone;
import com.quavolix.app.ui.favorites.FavoritesPage;
import com.quavolix.app.ui.films.FilmPage;
import com.quavolix.app.ui.history.HistoryPage;
import com.quavolix.app.ui.marvin.AccueilPage;
import com.quavolix.app.ui.recherche.PageRechercheLoupe;
import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.search.ActorPage;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.settings.ActionStatus;
import com.quavolix.app.ui.settings.LignesReglageKt;
import com.quavolix.app.ui.tonight.TonightPage;
import com.quavolix.app.voixclaires.LigneVoixClaires;
import com.quavolix.app.voixclaires.EcouteReglageVoixClaires;

import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

/**
 * The caller must pair each kind with a matching target and argument; the constructor never checks
 * that pairing.
 */
public final class ActionInvoker implements Function0 {
    /**
     * Selects the helper in invoke(). Values outside 0 to 28 all take the default branch.
     */
    public final byte kind;
    /**
     * Passed as the first parameter of the selected helper. For most kinds this is the page,
     * player or activity being acted on.
     */
    public final Object target;
    /**
     * Passed as the second parameter. It may be a page, a callback, a data value or a plain
     * String, depending on kind.
     */
    public final Object argument;

    /**
     * The parameter order is (target, argument, kind), which differs from the order the fields are
     * declared in.
     */
    public ActionInvoker(Object target, Object argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Returns whatever the chosen helper returns, so its result type depends entirely on kind.
     */
    @Override
    public final Object invoke() {
        byte kind = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        // Each case casts at the call site. For example, kind 3 needs a LofaVod target and a
        // String argument, and any other pair fails right here.
        switch (kind) {
            case 0:
                return EcouteReglageVoixClaires.postRafraichissement((View) target, (LigneVoixClaires) argument);
            case 1:
                return LignesReglageKt.actionRowStatusAction((Function1) target, (ActionStatus) argument);
            case 2:
                return LofaReplayLecteur.lireEmissionSuivante((LofaReplayLecteur) target, (ReplayRepository.ReplayProgram) argument);
            case 3:
                return LofaVod.reopenAfterRetry((LofaVod) target, (String) argument);
            case 4:
                return MenageTelephone.menagerEtAfficher((MenageTelephone) target, (Function1) argument);
            case 5:
                return MessagesServeurHoteKt.onServerMessageClosed((MainActivity) target, (MessageServeur) argument);
            case 6:
                return MiseAJourTelephone.afficherDetail((PageAttente) target, (String) argument);
            case 7:
                return MiseAJourTelephone.afficherMessageProgres((PageAttente) target, (SyncProgress) argument);
            case 8:
                // Kinds 8 through 17 all take the MainActivity as target and attach a different
                // page object given as the argument.
                return NavigationKt.attachActorPage((MainActivity) target, (ActorPage) argument);
            case 9:
                return NavigationKt.attachHistoryPage((MainActivity) target, (HistoryPage) argument);
            case 10:
                return NavigationKt.attachAccueilPage((MainActivity) target, (AccueilPage) argument);
            case 11:
                return NavigationKt.attachTonightPage((MainActivity) target, (TonightPage) argument);
            case 12:
                return NavigationKt.attachEpgPage((MainActivity) target, (EpgPage) argument);
            case 13:
                return NavigationKt.attachFavoritesPage((MainActivity) target, (FavoritesPage) argument);
            case 14:
                return NavigationKt.attachReplayPage((MainActivity) target, (ReplayPage) argument);
            case 15:
                return NavigationKt.attachFilmPage((MainActivity) target, (FilmPage) argument);
            case 16:
                return NavigationKt.attachSeriesPage((MainActivity) target, (SeriesPage) argument);
            case 17:
                return NavigationKt.attachSearchPage((MainActivity) target, (PageRechercheLoupe) argument);
            case 18:
                // The list is passed through raw, so this method never checks its element type.
                return PageAbonnements.fillProviderList((PageAbonnements) target, (List) argument);
            case 19:
                return PageAccueil.loadHome((PageAccueil) target, (Donnees) argument);
            case 20:
                // This pairing is reversed compared with most cases: the found item is the target
                // and the page is the argument.
                return PageActeur.ouvrirTitre((Trouve) target, (PageActeur) argument);
            case 21:
                return PageActivationLicence.onBoutonAppui((PageActivationLicence) target, (RegleActivationTelephone.Bouton) argument);
            case 22:
                // The Boolean cast accepts null. Whether null is allowed depends on
                // afficherResultatTmdb.
                return PageComptesCles.afficherResultatTmdb((PageComptesCles) target, (Boolean) argument);
            case 23:
                return PageComptesCles.ouvrirCleTmdb((PageComptesCles) target, (SettingsStore) argument);
            case 24:
                return PageComptesCles.ouvrirCleOpenSubtitles((PageComptesCles) target, (OpenSubtitlesSettings) argument);
            case 25:
                // The target here only needs to be an Activity, not MainActivity.
                return PageFamille.ouvrirControleParental((Activity) target, (PageFamille) argument);
            case 26:
                return PageFavoris.loadFavorites((PageFavoris) target, (Donnees) argument);
            case 27:
                return PageFavoris.openFilmPage((PageFavoris) target, (FilmRepository.FilmGroup) argument);
            case 28:
                return PageFicheFilm.ouvrirSiFermee((PageFicheFilm) target, (LectureFilm) argument);
            // Any unlisted kind lands here, including negative values and values above 28.
            default:
                return PageFicheFilm.choisirVersionFiche((PageFicheFilm) target, (VersionFiche) argument);
        }
    }
}
