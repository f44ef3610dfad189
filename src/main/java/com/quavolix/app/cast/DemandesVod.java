/*
 * Builds the requests that send a film or a series episode to a cast receiver, and the cast
 * buttons shown in the full-screen VOD player. A Serie or Film bundles the connection profile, the
 * repository and the callbacks for one title. episode and demandeFilm read these to produce a
 * DemandeEnvoi: an Envoi plus the note, stop and resume callbacks, and either the next episode or
 * a list of fallback versions. The button builders need a CastEnvoi for the activity, and decide
 * whether sending is allowed and which reason text to show. The static helpers forward to the held
 * callbacks or to the singleton.
 */
package com.quavolix.app.cast;

import android.app.Activity;

import com.quavolix.app.cast.relais.RegleLangueVoulue;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.connection.ConnectionType;
import com.quavolix.app.decodeur.TextesDecodeur;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.playback.ResumeStore;
import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.vod.player.VodEnvoiTeleKt;
import com.quavolix.app.vod.player.VodFullscreenPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.CollectionUtils;
import unnamed.EqualsUtil;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import unnamed.IterableUtils;
import kotlin.Pair;
import kotlin.Unit;

public final class DemandesVod {
    public static final DemandesVod INSTANCE = new DemandesVod();

    private DemandesVod() {
    }

    // Les méthodes statiques ci-dessous sont appelées par les actions construites plus bas.

    public static Unit noterEpisode(Serie serie, SeriesRepository.Episode episode) {
        // Forwards the episode to the series' noter callback and returns Unit, so the method can
        // serve as a function result.
        serie.getNoter().invoke(episode);
        return Unit.INSTANCE;
    }

    public static Unit noterFilm(Film film, FilmRepository.FilmVersion version) {
        film.getNoter().invoke(version);
        return Unit.INSTANCE;
    }

    public static Unit reprendreFilm(Film film, FilmRepository.FilmVersion version, long position) {
        film.getReprendre().invoke(version, position);
        return Unit.INSTANCE;
    }

    /**
     * Builds a request for another version of the same film, starting at j with wanted language
     * str. Returns null when that version has no stream URL.
     */
    public static DemandeEnvoi demandeAutreVersion(Film film, FilmRepository.FilmVersion version, long j, String str) {
        return INSTANCE.demandeFilm(film, version, j, str);
    }

    public static DemandeEnvoi demandeEpisodeDepuisLecteur(Function0 episode, Serie serie, VodFullscreenPlayer lecteur, long positionLue) {
        // The episode supplier is read at click time. A button built before any episode is loaded
        // therefore sends nothing and returns null.
        SeriesRepository.Episode invoke = (SeriesRepository.Episode) episode.invoke();
        if (invoke == null) {
            return null;
        }
        // The position reported by the player wins, and positionLue is used only when
        // positionJouee gives null. The audio language also comes from the player.
        Long jouee = VodEnvoiTeleKt.positionJouee(lecteur);
        return INSTANCE.episode(serie, invoke, jouee != null ? jouee.longValue() : positionLue, VodEnvoiTeleKt.langueSonJouee(lecteur));
    }

    public static String langueVersion(FilmRepository.FilmVersion version) {
        return version.getLanguage();
    }

    public static DemandeEnvoi demandeFilmDepuisLecteur(Activity activite, Film film, FilmRepository.FilmVersion version, VodFullscreenPlayer lecteur, long positionLue) {
        Long jouee = VodEnvoiTeleKt.positionJouee(lecteur);
        return INSTANCE.film(activite, film, version, jouee != null ? jouee.longValue() : positionLue, VodEnvoiTeleKt.langueSonJouee(lecteur));
    }

    public static String conteneurVersion(Film film, FilmRepository.FilmVersion version) {
        return INSTANCE.conteneur(film.getProfile(), version);
    }

    /**
     * Starts the episode from its remembered position, not from the player's position.
     */
    public static DemandeEnvoi demandeEpisodeAvecLangue(Serie serie, SeriesRepository.Episode episode, String langueVoulue) {
        // positionRetenue is invoked twice with the same episode. resumeStart turns the stored
        // position into a start point, which can be null.
        Long debut = ResumeStore.Companion.resumeStart(((Number) serie.getPositionRetenue().invoke(episode)).longValue());
        long derniere = ((Number) serie.getPositionRetenue().invoke(episode)).longValue();
        // A stored position of zero or less forces a start at 0, whatever resumeStart returned.
        // For example, stored 0 gives start 0, while stored 120000 gives whatever resumeStart
        // returns for it, or 0 if that is null.
        if (derniere <= 0L) {
            debut = null;
        }
        return INSTANCE.episode(serie, episode, debut != null ? debut.longValue() : 0L, langueVoulue);
    }

    public static Unit reprendreEpisode(Serie serie, SeriesRepository.Episode episode, long position) {
        serie.getReprendre().invoke(episode, position);
        return Unit.INSTANCE;
    }

    /**
     * Returns null when no CastEnvoi is found for the activity or when serie is null. Otherwise a
     * button is always created, even if it cannot send.
     */
    public static final BoutonCast boutonLecteurEpisode(Activity activite, VodFullscreenPlayer lecteur, Serie serie, Function0 episode, long positionLue) {
        CastEnvoi trouver = CastEnvoi.Companion.de(activite);
        if (trouver == null || serie == null) {
            return null;
        }
        BoutonCast boutonCast = new BoutonCast(activite, 48, () -> demandeEpisodeDepuisLecteur(episode, serie, lecteur, positionLue));
        // permis(false) is asked only once and feeds both the sendable flag and the reason text,
        // so the two always agree.
        boolean permis = trouver.permis(false);
        // The episode supplier is invoked here and again on the next line, so both read the
        // episode current when the button is built.
        boutonCast.setEnvoyable(episodeEnvoyable((SeriesRepository.Episode) episode.invoke()) && permis);
        boutonCast.setRaison(raisonEpisode((SeriesRepository.Episode) episode.invoke(), permis));
        return boutonCast;
    }

    public static final BoutonCast boutonLecteurFilm(Activity activite, VodFullscreenPlayer lecteur, Film film, FilmRepository.FilmVersion version, long positionLue) {
        CastEnvoi trouver = CastEnvoi.Companion.de(activite);
        if (trouver == null || film == null) {
            return null;
        }
        // With no version there is nothing to send, so no button is created at all. A film whose
        // versions are all refused still gets a disabled button.
        if (version == null) {
            return null;
        }
        BoutonCast boutonCast = new BoutonCast(activite, 48, () -> demandeFilmDepuisLecteur(activite, film, version, lecteur, positionLue));
        boolean permis = trouver.permis(false);
        boutonCast.setEnvoyable(filmEnvoyable(film) && permis);
        boutonCast.setRaison(raisonFilm(film, permis));
        return boutonCast;
    }

    public static final String conteneur(ConnectionProfile connection, FilmRepository.FilmVersion version) {
        // The stream URL is passed to the container rule only for M3U connections. For every other
        // connection type only the container extension counts.
        return RegleEnvoiFilm.INSTANCE.conteneur(version.getItem().getContainerExtension(), connection.getType() == ConnectionType.M3U ? version.getItem().getStreamUrl() : null);
    }

    public static final String conteneurEpisode(SeriesRepository.Episode episode) {
        String conteneurEpisode = RegleEnvoiFilm.INSTANCE.conteneur(episode.getContainerExtension(), null);
        // Falls back to mp4 when the rule gives null, so this method never returns null.
        return conteneurEpisode == null ? "mp4" : conteneurEpisode;
    }

    public static final DemandeEnvoi episode(Serie serie, SeriesRepository.Episode episode, long j, String str) {
        String conteneurEpisode = conteneurEpisode(episode);
        String str2 = conteneurEpisode == null ? "inconnu" : conteneurEpisode;
        // A null stream URL stops the request: the caller gets null and nothing is sent.
        String streamUrl = serie.getSeries().streamUrl(serie.getProfile(), episode);
        if (streamUrl == null) {
            return null;
        }
        // The wanted audio language is derived by RegleLangueVoulue from str and the app's
        // interface language.
        String voulue = RegleLangueVoulue.INSTANCE.voulue(str, Tr.INSTANCE.getLanguage());
        String imageUrl = episode.getImageUrl();
        // The subtitle is the series' line text for this episode, and the image falls back to the
        // series image when the episode has none. The episode id fills id and the series id fills
        // parent.
        Envoi envoi = new Envoi(Envoi.Type.EPISODE, streamUrl, j, serie.getNomSerie(), (String) serie.getLigne().invoke(episode), imageUrl == null ? serie.getImage() : imageUrl, voulue, episode.getId(), serie.getSerieId(), str2);
        List<SeriesRepository.Episode> ordre = serie.getOrdre();
        Iterator<SeriesRepository.Episode> it = ordre.iterator();
        // Position de l'épisode courant dans l'ordre de la série, -1 s'il n'y figure pas.
        int i = 0;
        while (true) {
            if (!it.hasNext()) {
                i = -1;
                break;
            }
            if (EqualsUtil.areEqual(it.next().getId(), episode.getId())) {
                break;
            }
            i++;
        }
        // If the current episode is absent, i is -1 and there is no next episode. For example,
        // with ordre [e1, e2, e3] and episode e2, i is 1, so suivant is the element at index 2,
        // which is e3.
        SeriesRepository.Episode suivant = i >= 0 ? CollectionUtils.elementAt(i + 1, ordre) : null;
        Function0 noter = () -> noterEpisode(serie, episode);
        Function0 arreter = serie.getArreter();
        Function1 reprendre = position -> reprendreEpisode(serie, episode, ((Number) position).longValue());
        // A next-episode task is attached only when suivant exists, and it gets the language str
        // as received, not the resolved voulue. The fallback-version slot stays null for episodes.
        return new DemandeEnvoi(envoi, noter, arreter, reprendre, null, suivant != null ? () -> demandeEpisodeAvecLangue(serie, suivant, str) : null, null, null, 208, null);
    }

    public static final boolean episodeEnvoyable(SeriesRepository.Episode episode) {
        return episode != null;
    }

    /**
     * Unlike episode, this method checks the stream URL first, and the container can fall back to
     * inconnu because conteneur returns whatever the rule gives, null included.
     */
    private static final DemandeEnvoi demandeFilm(Film film, FilmRepository.FilmVersion version, long j, String str) {
        String streamUrl = film.getFilms().streamUrl(film.getProfile(), version.getItem());
        if (streamUrl == null) {
            return null;
        }
        String conteneur = conteneur(film.getProfile(), version);
        if (conteneur == null) {
            conteneur = "inconnu";
        }
        String voulue = RegleLangueVoulue.INSTANCE.voulue(str, Tr.INSTANCE.getLanguage());
        // Versions de repli, celles dans la langue voulue d'abord.
        Iterable trier = CollectionUtils.sortedWith(RegleEnvoiFilm.INSTANCE.autresApresRefus(version, film.getGroupe().getVersions(), v -> conteneurVersion(film, v), DemandesVod::langueVersion), new ComparateurLangueVoulue<>(voulue));
        // The quality label becomes the subtitle only when the group holds more than one version.
        // id is this version's external id, and parent is the external id of the group's
        // representative.
        Envoi envoi = new Envoi(Envoi.Type.FILM, streamUrl, j, film.getTitre(), film.getGroupe().getVersions().size() > 1 ? version.getQuality().getLabel() : null, film.getImage(), voulue, version.getItem().getExternalId(), film.getGroupe().getRepresentative().getExternalId(), conteneur);
        Function0 noter = () -> noterFilm(film, version);
        Function0 arreter = film.getArreter();
        Function1 reprendre = position -> reprendreFilm(film, version, ((Number) position).longValue());
        // Each fallback version becomes a labelled entry whose action resends the film in that
        // version, at the same start j and with the resolved language voulue.
        ArrayList arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(trier, 10));
        Iterator it = trier.iterator();
        while (it.hasNext()) {
            FilmRepository.FilmVersion filmVersion2 = (FilmRepository.FilmVersion) it.next();
            String label = TextesDecodeur.INSTANCE.version(filmVersion2.getQuality().getLabel(), filmVersion2.getLanguage());
            arrayList.add(new Pair(label, (Function0) () -> demandeAutreVersion(film, filmVersion2, j, voulue)));
        }
        // The version list fills the slot left null for episodes, and no next-item task is set.
        return new DemandeEnvoi(envoi, noter, arreter, reprendre, arrayList, null, null, null, 224, null);
    }

    /**
     * A film is sendable when the rule accepts the whole list of versions in its group, not only
     * the version currently playing.
     */
    public static final boolean filmEnvoyable(Film film) {
        return RegleEnvoiFilm.INSTANCE.envoyable(film.getGroupe().getVersions());
    }

    public static final DemandeEnvoi film(Activity activite, Film film, FilmRepository.FilmVersion version, long positionLue, String langueSonVoulue) {
        return demandeFilm(film, version, positionLue, langueSonVoulue);
    }

    /**
     * Returns null when sending is possible, and otherwise a French message for the user. The
     * checks run in order: a missing episode first, then subscription permission.
     */
    public static final String raisonEpisode(SeriesRepository.Episode episode, boolean envoiAbonnement) {
        if (episode == null) {
            return "épisode pas encore lu";
        }
        if (!envoiAbonnement) {
            return "envoi des films retiré pour cet abonnement";
        }
        if (episodeEnvoyable(episode)) {
            return null;
        }
        String containerExtension = episode.getContainerExtension();
        return "épisode en " + (containerExtension == null ? "inconnu" : containerExtension);
    }

    /**
     * Uses the same order as raisonEpisode. Returns aucune version when the rule refuses every
     * version of the group.
     */
    public static final String raisonFilm(Film film, boolean envoiAbonnement) {
        if (film == null) {
            return "fiche pas encore lue";
        }
        if (!envoiAbonnement) {
            return "envoi des films retiré pour cet abonnement";
        }
        return filmEnvoyable(film) ? null : "aucune version";
    }

    /**
     * Holds everything needed to send episodes of one series. ordre is the episode sequence
     * searched to find the next episode, and the callbacks end up in each DemandeEnvoi built from
     * it.
     */
    public static final class Serie {
        private final Function0 arreter;
        private final String image;
        private final Function1 ligne;
        private final String nomSerie;
        private final Function1 noter;
        private final List<SeriesRepository.Episode> ordre;
        /**
         * Maps an episode to its stored position. Callers cast the result to Number and read it as
         * a long.
         */
        private final Function1 positionRetenue;
        private final ConnectionProfile profile;
        private final Function2 reprendre;
        private final String serieId;
        private final SeriesRepository series;

        public Serie(ConnectionProfile profile, SeriesRepository series, String serieId, String nomSerie, String str, List<SeriesRepository.Episode> ordre, Function1 ligne, Function1 noter, Function0 arreter, Function2 reprendre, Function1 positionRetenue) {
            this.profile = profile;
            this.series = series;
            this.serieId = serieId;
            this.nomSerie = nomSerie;
            this.image = str;
            this.ordre = ordre;
            this.ligne = ligne;
            this.noter = noter;
            this.arreter = arreter;
            this.reprendre = reprendre;
            this.positionRetenue = positionRetenue;
        }

        public final Function0 getArreter() {
            return this.arreter;
        }

        public final String getImage() {
            return this.image;
        }

        public final Function1 getLigne() {
            return this.ligne;
        }

        public final String getNomSerie() {
            return this.nomSerie;
        }

        public final Function1 getNoter() {
            return this.noter;
        }

        public final List<SeriesRepository.Episode> getOrdre() {
            return this.ordre;
        }

        public final Function1 getPositionRetenue() {
            return this.positionRetenue;
        }

        public final ConnectionProfile getProfile() {
            return this.profile;
        }

        public final Function2 getReprendre() {
            return this.reprendre;
        }

        public final String getSerieId() {
            return this.serieId;
        }

        public final SeriesRepository getSeries() {
            return this.series;
        }
    }

    /**
     * Holds one film group. All its versions share titre and image, and the group representative's
     * id is sent as parent with each version.
     */
    public static final class Film {
        private final ConnectionProfile profile;
        private final FilmRepository films;
        private final FilmRepository.FilmGroup groupe;
        private final String titre;
        private final Function0 arreter;
        private final String image;
        private final Function1 noter;
        private final Function2 reprendre;

        public Film(ConnectionProfile profile, FilmRepository films, FilmRepository.FilmGroup groupe, String titre, String str, Function1 noter, Function0 arreter, Function2 reprendre) {
            this.profile = profile;
            this.films = films;
            this.groupe = groupe;
            this.titre = titre;
            this.image = str;
            this.noter = noter;
            this.arreter = arreter;
            this.reprendre = reprendre;
        }

        public final Function0 getArreter() {
            return this.arreter;
        }

        public final FilmRepository getFilms() {
            return this.films;
        }

        public final FilmRepository.FilmGroup getGroupe() {
            return this.groupe;
        }

        public final String getImage() {
            return this.image;
        }

        public final Function1 getNoter() {
            return this.noter;
        }

        public final ConnectionProfile getProfile() {
            return this.profile;
        }

        public final Function2 getReprendre() {
            return this.reprendre;
        }

        public final String getTitre() {
            return this.titre;
        }
    }
}
