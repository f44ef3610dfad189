/*
 * Builds, for one phone-interface activity and one connection profile, every data store and
 * repository its pages read through the getters. Construction order matters. The catalog must
 * exist before the EPG and TV repository. The active provider entry must be found before the TV
 * stream format is read. The provider key must be derived before the favorites and resume stores
 * that are scoped by it. The replay repository is produced lazily from the same instance. After
 * every field is set, the instance is registered with SuiviFournisseur. liberer releases only the
 * image loader.
 */
package com.quavolix.app.telephone;

import android.app.Activity;

import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.data.ProfileStore;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.favorites.FavoriteStore;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.history.HistoryStore;
import com.quavolix.app.lofareplay.ReplayRepository;
import com.quavolix.app.messagesclient.SuiviFournisseur;
import com.quavolix.app.playback.ResumeStore;
import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.tv.RemoteImageLoader;
import com.quavolix.app.tv.TvOrganizationStore;
import com.quavolix.app.tv.TvRepository;

import unnamed.DonneesProducer;
import kotlin.jvm.functions.Function0;
import unnamed.LazyRef;
import unnamed.SyncLazyValue;

/**
 * Les couches de données de l'interface téléphone et les ressources liées au fournisseur actif
 * (chargement d'images, reprises de lecture, favoris…).
 */
public final class Donnees {

    private final Activity activity;
    private final ConnectionProfile profile;

    private final CatalogStore catalog;
    private final EpgManager epg;
    private final TvRepository tv;
    private final FilmRepository films;
    private final SeriesRepository series;
    private final HistoryStore historique;
    private final SettingsStore reglages;
    private final String fournisseur;
    private final FavoriteStore favoris;
    private final ResumeStore reprises;
    private final RemoteImageLoader images;
    /**
     * This is the first entry in the ProfileStore list that is marked active, or null when none
     * is.
     */
    private final ProfileStore.ProviderEntry entree;
    // Le dépôt de replay n'est créé qu'à la première demande.
    private final LazyRef replayDelegate;

    public Donnees(Activity activity, ConnectionProfile profile) {
        this.activity = activity;
        this.profile = profile;

        this.catalog = new CatalogStore(activity);
        this.epg = EpgManager.Companion.shared(activity, catalog);
        this.reglages = new SettingsStore(activity);
        ProfileStore stockage = new ProfileStore(activity);
        // Only the first active entry is kept; any further active entries are ignored because of
        // the break.
        ProfileStore.ProviderEntry entreeTrouvee = null;
        for (ProfileStore.ProviderEntry candidate : stockage.list()) {
            if (candidate.getActive()) {
                entreeTrouvee = candidate;
                break;
            }
        }
        this.entree = entreeTrouvee;
        SettingsStore.TvStreamFormat format =
                entree != null ? reglages.tvStreamFormat(entree.getId()) : null;
        if (format == null) format = SettingsStore.TvStreamFormat.AUTO;
        this.tv = new TvRepository(catalog, epg, format,
                new TvOrganizationStore(this.activity));
        this.films = new FilmRepository(this.activity);
        this.series = new SeriesRepository(this.activity);
        this.historique = new HistoryStore(this.activity);
        // The provider key comes from the catalog for this profile, and it is computed before
        // favoris and reprises because both are scoped by it.
        this.fournisseur = catalog.providerKey(profile);
        this.favoris = new FavoriteStore(this.activity, this.fournisseur);
        this.reprises = new ResumeStore(this.activity, this.fournisseur);
        this.images = new RemoteImageLoader(
                profile.getServerUrl(), false, 3,
                true, false, 0, false);
        // The producer is only wrapped here. creerReplay reads tv, activity and profile, which are
        // all assigned above, before any getReplay call can trigger it.
        this.replayDelegate = new SyncLazyValue(new DonneesProducer(this, (byte) 0));
        // This call is the last step because it hands this instance out while still inside the
        // constructor, so every field must already be set.
        com.quavolix.app.messagesclient.SuiviFournisseur.INSTANCE.brancher(
                this.activity, (Function0) new DonneesProducer(this, (byte) 1));
    }

    /** Le profil de connexion, fourni au suivi du fournisseur. */
    public static ConnectionProfile profilDe(Donnees donnees) {
        return donnees.profile;
    }

    /** Crée le dépôt de replay du profil. */
    public static ReplayRepository creerReplay(Donnees donnees) {
        return new ReplayRepository(donnees.profile, donnees.tv, donnees.activity.getFilesDir());
    }

    public Activity getActivity() { return activity; }
    public CatalogStore getCatalog() { return catalog; }
    public EpgManager getEpg() { return epg; }
    public FavoriteStore getFavoris() { return favoris; }
    public FilmRepository getFilms() { return films; }
    public String getFournisseur() { return fournisseur; }
    public HistoryStore getHistorique() { return historique; }
    public RemoteImageLoader getImages() { return images; }
    public ConnectionProfile getProfile() { return profile; }
    public SettingsStore getReglages() { return reglages; }
    /**
     * The first call creates the replay repository through the lazy holder, and later calls return
     * that same object.
     */
    public ReplayRepository getReplay() { return (ReplayRepository) ((SyncLazyValue) replayDelegate).value(); }
    public ResumeStore getReprises() { return reprises; }
    public SeriesRepository getSeries() { return series; }
    public TvRepository getTv() { return tv; }

    /**
     * Only the image loader is released. The other stores are left as they are.
     */
    public void liberer() {
        images.release();
    }
}
