/*
 * Connects the home status bar to MainActivity. monterBarreEtat creates a single BarreEtatAccueil
 * and gives it function references that call back into barreEtatPosee (whether the bar is shown),
 * releveBarreEtat (a snapshot of guide and catalogue work) and zonesChoisissables (screen
 * rectangles that can take focus), plus an action bound to the activity. Each reference reads the
 * activity's current state on every call, so the bar always sees fresh values. Failures while
 * reading guide or store data are logged through Erreurs and replaced by neutral defaults, so a
 * snapshot is always produced.
 */
package com.quavolix.app.hote;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quavolix.app.MainActivity;
import com.quavolix.app.chargement.AffichageEnregistrement;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.connection.ConnectionType;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.epgcore.EpgManagerPreparationKt;
import com.quavolix.app.epgcore.GuideLiveStatus;
import com.quavolix.app.epgcore.internal.MessageBarre;
import com.quavolix.app.epgcore.internal.ReglesGuideDemarrage;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.metadata.TmdbCatalogCompleter;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.BarreEtatAccueil;
import com.quavolix.app.ui.common.RegleBarreEtat;
import com.quavolix.app.ui.tv.TvPage;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityAction;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import unnamed.EmptyList;
import unnamed.EqualsUtil;
import unnamed.Failure;
import unnamed.FunctionReferenceBase;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.ui.PlayerView;
import unnamed.Result;
import unnamed.StringUtils;
import kotlin.Unit;

// Montage de la barre d'etat de l'accueil et releve de ce qu'elle affiche.
public final class BarreEtatHoteKt {

    // Posee seulement une fois l'activite reprise, prete et sans blocage de demarrage ; la regle tranche le reste.
    public static final boolean barreEtatPosee(MainActivity activity) {
        boolean actif;
        // Any one of these three conditions hides the bar before RegleBarreEtat is consulted.
        if ((!activity.getHostResumed$app() || !activity.getAppReady$app()) || activity.getStartupBlocking$app()) {
            actif = false;
        } else {
            AppTheme theme = AppTheme.INSTANCE;

            RegleBarreEtat regle = RegleBarreEtat.INSTANCE;
            // The theme flags are checked in a fixed order, Marvin then Fripon then Calyne (RAIL),
            // and the first true flag wins; with none set the layout is TOP_BAR.
            SettingsStore.InterfaceLayout interfaceLayout = theme.getMarvin() ? SettingsStore.InterfaceLayout.MARVIN : theme.getFripon() ? SettingsStore.InterfaceLayout.FRIPON : theme.getCalyne() ? SettingsStore.InterfaceLayout.RAIL : SettingsStore.InterfaceLayout.TOP_BAR;
            boolean areEqual = activity.getScreen$app() == MainActivity.Screen.HOME;
            boolean areEqual2 = activity.getScreen$app() == MainActivity.Screen.TV;
            TvPage tvPage = activity.getTvPage$app();
            // z is true only when a TV page exists and currently has a fullscreen overlay.
            boolean z = (tvPage != null ? tvPage.getFullscreenOverlay$app() : null) != null;
            // This may walk the whole content view tree, so it is computed only when the first
            // three conditions pass.
            boolean videoAlEcran = videoAlEcran(activity);

            boolean affichee;
            affichee = regle.posee(interfaceLayout, areEqual, areEqual2, z, videoAlEcran);
            actif = affichee;

            return actif;
        }
        return actif;
    }

    /**
     * Returns true at once on the TV screen when a channel index is playing (0 or more) or a
     * stream switch is pending. Otherwise it searches the content view for a PlayerView that
     * RegleBarreEtat.imageVideo judges to be showing a picture.
     */
    public static final boolean videoAlEcran(MainActivity activity) {
        TvPage tvPage = activity.getTvPage$app();
        if ((activity.getScreen$app() == MainActivity.Screen.TV) && tvPage != null) {
            if (tvPage.getPlayingChannelIndex$app() >= 0 || tvPage.getStreamSwitchPending$app()) {
                return true;
            }
        }

        // With no content view there is nothing to search, and the result is false.
        ViewGroup decor = (ViewGroup) activity.findViewById(android.R.id.content);
        if (decor != null) {
            return contientImageVideo(decor);
        }
        return false;
    }

    // Zones focusables a l'ecran ; la vue donnee et ce qu'elle contient en sont exclues.
    public static final List<RegleBarreEtat.Zone> zonesChoisissables(MainActivity activity, View ancre) {
        // With no content view the result is the shared empty list, not a new list.
        ViewGroup decor = (ViewGroup) activity.findViewById(android.R.id.content);
        if (decor == null) {
            return EmptyList.INSTANCE;
        }
        ArrayList<RegleBarreEtat.Zone> sortie = new ArrayList<>();
        // A single two-int buffer is reused for every view, because getLocationInWindow overwrites
        // it on each call.
        parcourirZones(ancre, sortie, new int[2], decor);
        return sortie;
    }

    // Ajoute le rectangle de la vue, en coordonnees de fenetre.
    private static final void ajouterZone(int[] position, ArrayList<RegleBarreEtat.Zone> sortie, View vue) {
        vue.getLocationInWindow(position);
        // Example: a view at window position (100, 40) with size 200 x 50 gives Zone(100, 40, 300,
        // 90).
        sortie.add(new RegleBarreEtat.Zone(position[0], position[1], position[0] + vue.getWidth(), position[1] + vue.getHeight()));
    }

    // Parcourt l'arbre des vues ; un groupe focusable ne compte que si aucun de ses enfants n'a donne de zone.
    private static final void parcourirZones(View ancre, ArrayList<RegleBarreEtat.Zone> sortie, int[] position, View vue) {
        // Returning here before any recursion also skips every descendant of the anchor, of a view
        // that is not VISIBLE, and of a view with zero width or height.
        if (vue == ancre || vue.getVisibility() != View.VISIBLE || vue.getWidth() <= 0 || vue.getHeight() <= 0) {
            return;
        }
        boolean candidat = vue.isFocusable();
        // 393216 : FOCUS_BLOCK_DESCENDANTS, les enfants ne sont alors pas visites.
        if ((vue instanceof ViewGroup) && !(vue instanceof AdapterView) && ((ViewGroup) vue).getDescendantFocusability() != 393216) {
            int avant = sortie.size();
            ViewGroup groupe = (ViewGroup) vue;
            int nombre = groupe.getChildCount();
            for (int i = 0; i < nombre; i++) {
                View enfant = groupe.getChildAt(i);
                parcourirZones(ancre, sortie, position, enfant);
            }
            // Example: a focusable row whose children added 2 zones is not added itself; the same
            // row with no focusable children adds 1 zone for itself.
            if (candidat && sortie.size() == avant) {
                ajouterZone(position, sortie, vue);
                return;
            }
            return;
        }

        // A leaf view, or a group that blocks its descendants, counts only when it is focusable
        // itself.
        if (candidat) {
            ajouterZone(position, sortie, vue);
        }
    }

    // Appele par l'action de la barre : le travail part sur le worker de l'activite.
    public static Unit executerTravail(MainActivity activity, Runnable runnable) {
        // Returns Unit so that it can serve as the bar's callback; the runnable itself runs later
        // on the activity's worker, not on the calling thread.
        return executerTravailCorps(activity, runnable);
    }

    private static final Unit executerTravailCorps(MainActivity activity, Runnable runnable) {
        activity.getWorker$app().execute(runnable);
        return Unit.INSTANCE;
    }

    private static final boolean contientImageVideo(View vue) {
        // A hidden view hides its whole subtree, so no player below it is examined.
        if (vue.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (vue instanceof PlayerView) {
            PlayerView video = (PlayerView) vue;
            Player lecteur = video.getPlayer();
            // problemes is set only when a player is attached and either reports an error or has a
            // playback state other than 1.
            boolean problemes = lecteur != null && (((ExoPlayerImpl) lecteur).getPlayerError() != null || ((ExoPlayerImpl) lecteur).getPlaybackState() != 1);

            RegleBarreEtat regle = RegleBarreEtat.INSTANCE;
            boolean z = true;
            // z2 requires the view to be shown and to have a nonzero size; z records only whether
            // a player is attached.
            boolean z2 = video.isShown() && video.getWidth() > 0 && video.getHeight() > 0;
            if (lecteur == null) {
                z = false;
            }
            return regle.imageVideo(z2, z, problemes);
        } else if (!(vue instanceof ViewGroup)) {
            return false;
        } else {
            ViewGroup groupe = (ViewGroup) vue;
            int nombre = groupe.getChildCount();
            for (int i = 0; i < nombre; i++) {
                View enfant = groupe.getChildAt(i);
                // The search stops at the first child subtree that holds a visible picture.
                if (contientImageVideo(enfant)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds the RegleBarreEtat.Releve snapshot by reading the EPG manager, the active profile,
     * the catalogue and recording state, and TMDB completion. Each value is read separately, so
     * one failed read leaves the others intact.
     */
    public static final RegleBarreEtat.Releve releveBarreEtat(MainActivity activity) {
        EpgManager manager = activity.getEpgManager$app();
        ConnectionProfile profil = activity.getActiveProfile$app();
        boolean enCours = EpgManagerPreparationKt.guideEnPreparation(manager);
        boolean silence = manager.getSilenceGuideMs() > 0;

        Pair aide;
        // The ready and total counts are 0/0 when no guide is being prepared or there is no active
        // profile.
        if (!enCours || profil == null) {
            aide = new Pair(0, 0);
        } else {
            Object aideLue;

            try {
                aideLue = EpgManagerPreparationKt.chainesPretes(manager, profil);
            } catch (Throwable th) {
                aideLue = new Failure(th);
            }

            Throwable erreur = Result.exceptionOrNull(aideLue);
            if (erreur != null) {
                Erreurs.INSTANCE.noter("barre", "compter les chaînes prêtes", erreur);
            }

            Pair aideVide = new Pair(0, 0);
            // A failed count is logged above and replaced by 0/0, so the bar shows no count
            // instead of failing.
            aide = (Pair) ((aideLue instanceof Failure) ? aideVide : aideLue);
        }
        int prets = ((Number) aide.getFirst()).intValue();
        int total = ((Number) aide.getSecond()).intValue();

        GuideLiveStatus.Progression lireProgression;
        // Progress is read only while preparing, outside a silence period, and with a profile; in
        // every other case it stays null.
        if (!enCours || silence || profil == null) {
            lireProgression = null;
        } else {
            Object progressionLue;

            try {
                progressionLue = manager.liveProgress(profil);
            } catch (Throwable th) {
                progressionLue = new Failure(th);
            }

            Throwable err = Result.exceptionOrNull(progressionLue);
            if (err != null) {
                Erreurs.INSTANCE.noter("barre", "lire l'avancement des guides", err);
            }

            GuideLiveStatus.Progression guides = (GuideLiveStatus.Progression) ((progressionLue instanceof Failure) ? null : progressionLue);
            // A progression whose label equals the translation of "Fournisseur" is dropped just
            // like a missing one.
            if (guides == null || EqualsUtil.areEqual(guides.getLabel(), Tr.INSTANCE.t("Fournisseur"))) {
                lireProgression = null;
            } else {
                lireProgression = guides;
            }
        }

        long octetsGuide = manager.getOctetsRecusGuide();
        MessageBarre messageBarre = EpgManagerPreparationKt.messageBarre(manager);

        TmdbCatalogCompleter.State lireModePlein = TmdbCatalogCompleter.Companion.getState();
        boolean occupeDepuisFond = false;
        boolean catalogueEnGenericite;
        // catalogueEnGenericite is true whenever a provider catalogue update is running. Otherwise
        // it is true only when background media work is busy and no catalogue recording is active
        // (none, or not actif).
        if (!activity.getProviderCatalogUpdateCoordinator$app().enCours()) {
            if (activity.getBackgroundMediaBusy$app()) {
                AffichageEnregistrement.Etat enregistrement = activity.getEnregistrementCatalogue$app();
                occupeDepuisFond = enregistrement == null || !enregistrement.getActif();
            }
            catalogueEnGenericite = occupeDepuisFond;
        } else {
            catalogueEnGenericite = true;
        }

        String texteEnregistrementCatalogue = AffichageEnregistrement.INSTANCE.texteBarre(activity.getEnregistrementCatalogue$app());
        AffichageEnregistrement.Etat enregistrement2 = activity.getEnregistrementCatalogue$app();

        String finEnregistrementCatalogue = enregistrement2 != null ? enregistrement2.getFin() : null;
        ReglesGuideDemarrage regleGuideDemarrage = ReglesGuideDemarrage.INSTANCE;

        Number avancement = regleGuideDemarrage.avancement(octetsGuide, manager.getOctetsDerniereCopieGuide());
        Integer pourcentGuide = null;
        if (avancement != null) {
            // The cast truncates toward zero, so an avancement of 0.427 gives 42; a null
            // avancement leaves the percentage null.
            pourcentGuide = (int) (avancement.floatValue() * 100.0f);
        }
        boolean completionVerrouillee = true;

        // A negative merge fraction means no merge is running, so 0.0 already counts as in
        // progress.
        boolean fusionEnCours = manager.getMergeFraction() >= 0.0f;

        boolean ancienGuideEnRangement = EpgManagerPreparationKt.ancienGuideEnRangement(manager);
        TmdbCatalogCompleter.State plein = TmdbCatalogCompleter.State.RUNNING;
        // completionVerrouillee stays true for RUNNING and becomes true otherwise only for
        // RESTORING; any other state, including null, gives false.
        if (lireModePlein == plein) {
        } else {
            completionVerrouillee = lireModePlein == TmdbCatalogCompleter.State.RESTORING;
        }

        boolean causeLogos = EpgManagerPreparationKt.logosEnCours(manager);
        Pair chainesEnCours = EpgManagerPreparationKt.candidatsEnCours(manager);
        boolean raisonArretGuide = !StringUtils.isBlank(manager.getRaisonArretGuide());

        RegleBarreEtat.Message messageDiffuse;
        if (messageBarre != null) {
            messageDiffuse = new RegleBarreEtat.Message(messageBarre.getNo(), messageBarre.getTexte(), messageBarre.getInstantMs());
        } else {
            messageDiffuse = null;
        }
        // The provider guide age is looked up only when there is an active profile.
        String guideFournisseurAncien = profil != null ? guideFournisseurAncien(activity, profil) : null;

        Float travailIndex = activity.getTravailIndex$app().getAvancement();

        return new RegleBarreEtat.Releve(catalogueEnGenericite, silence, octetsGuide, pourcentGuide, lireProgression, enCours, prets, total, fusionEnCours, ancienGuideEnRangement, completionVerrouillee, causeLogos, chainesEnCours, raisonArretGuide, messageDiffuse, texteEnregistrementCatalogue, finEnregistrementCatalogue, guideFournisseurAncien, travailIndex);
    }

    public static final String guideFournisseurAncien(MainActivity activity, ConnectionProfile profil) {
        // Only XTREAM profiles can produce this text; any other type returns null without reading
        // the store.
        if (profil.getType() != ConnectionType.XTREAM) {
            return null;
        }

        Object outcome = null;

        try {
            // Looks up the publication time stored under the profile's provider key and a fixed
            // entry name.
            outcome = activity.getEpgManager$app().getStore$app().publishedAt(activity.getCatalogStore$app().providerKey(profil), "PROVIDER_DIRECT_0358");
        } catch (Throwable throwable) {
            outcome = new Failure(throwable);
        }

        Throwable erreur = Result.exceptionOrNull(outcome);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("barre", "lire la date du guide du fournisseur", erreur);
        }

        // Both a failed read and a missing value end with null.
        Long publie = (Long) (!(outcome instanceof Failure) ? outcome : null);
        if (publie == null) {
            return null;
        }

        long dernier = publie;

        RegleAgeGuideFournisseur regleAgeGuideFournisseur = RegleAgeGuideFournisseur.INSTANCE;
        long intervalleMs = activity.getSettingsStore$app().epgRefreshInterval().getMaxAgeMillis();
        // aRecopier decides, from the publication time, the refresh interval's maximum age and the
        // current time, whether the guide is old enough to mention; if not, no text is shown.
        if (!regleAgeGuideFournisseur.aRecopier(true, dernier, intervalleMs, System.currentTimeMillis())) {
            return null;
        }

        return regleAgeGuideFournisseur.texte(regleAgeGuideFournisseur.date(dernier), true);
    }

    // Pose la barre d'etat sur le contenu de l'activite, une seule fois.
    public static final void monterBarreEtat(MainActivity activity) {
        // An already mounted bar makes this call do nothing, so repeated calls never stack a
        // second bar.
        if (activity.getBarreEtat$app() != null) {
            return;
        }

        ViewGroup decor = (ViewGroup) activity.findViewById(android.R.id.content);
        // With no content view nothing is created, and the guard above stays open for a later
        // call.
        if (decor == null) {
            return;
        }

        BarreEtatAccueil haut = new BarreEtatAccueil(activity, new PosteeSupplier(activity), new ReleveSupplier(activity), new ActivityAction(activity, (byte) 0), new ZonesSupplier(activity), null, 32, null);
        haut.monter(decor);

        // The bar is stored only after monter has succeeded, and that stored bar is what the guard
        // above checks.
        activity.setBarreEtat$app(haut);
    }

    /**
     * Binds the activity as the receiver, so each invoke() re-evaluates barreEtatPosee on current
     * state.
     */
    private static final class PosteeSupplier extends FunctionReferenceBase implements Function0 {
        public PosteeSupplier(Object receiver) {
            super(0, receiver, BarreEtatHoteKt.class, "barreEtatPosee", "barreEtatPosee(Lcom/quavolix/app/MainActivity;)Z", 1);
        }

        @Override
        public final Boolean invoke() {
            return barreEtatPosee((MainActivity) this.receiver);
        }
    }

    /**
     * Produces a new snapshot on every invoke(); nothing is cached between calls.
     */
    private static final class ReleveSupplier extends FunctionReferenceBase implements Function0 {
        public ReleveSupplier(Object receiver) {
            super(0, receiver, BarreEtatHoteKt.class, "releveBarreEtat", "releveBarreEtat(Lcom/quavolix/app/MainActivity;)Lcom/quavolix/app/ui/common/RegleBarreEtat$Releve;", 1);
        }

        @Override
        public final RegleBarreEtat.Releve invoke() {
            return releveBarreEtat((MainActivity) this.receiver);
        }
    }

    /**
     * The View given by the bar becomes the anchor, so that view and its subtree are left out of
     * the zones.
     */
    private static final class ZonesSupplier extends FunctionReferenceBase implements Function1 {
        public ZonesSupplier(Object receiver) {
            super(1, receiver, BarreEtatHoteKt.class, "zonesChoisissables", "zonesChoisissables(Lcom/quavolix/app/MainActivity;Landroid/view/View;)Ljava/util/List;", 1);
        }

        public final List<RegleBarreEtat.Zone> invoke(View view) {
            return zonesChoisissables((MainActivity) this.receiver, view);
        }

        @Override
        public Object invoke(Object o) {
            // The untyped entry point casts its argument to View; passing anything else throws
            // ClassCastException.
            return invoke((View) o);
        }
    }
}
