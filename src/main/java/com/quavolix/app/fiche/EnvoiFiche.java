/*
 * Builds the requests that send a film or a series episode from the detail screen to a cast
 * device, and answers whether sending is possible and, if not, why. film and serie package the
 * current screen data into DemandesVod requests and return null while the group, series or state
 * is missing. demandeFilm and demandeEpisode then turn a request into a DemandeEnvoi whose start
 * is derived from the saved playback position. The static helpers read a position, start playback
 * or record a play for one episode or film, leaving the work to the screen data or source.
 */
package com.quavolix.app.fiche;

import android.app.Activity;

import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.cast.DemandeEnvoi;
import com.quavolix.app.cast.DemandesVod;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.playback.ResumeStore;
import com.quavolix.app.series.SeriesRepository;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.EnregistrementRef;
import unnamed.EqualsUtil;
import unnamed.EpisodeRef;
import unnamed.LectureRef;
import unnamed.MeasureFunction;
import kotlin.Unit;

/** Prépare l'envoi d'un film ou d'un épisode de la fiche vers un appareil de diffusion. */
public final class EnvoiFiche {
    public static final EnvoiFiche INSTANCE = new EnvoiFiche();

    private EnvoiFiche() {
    }

    /** Demande d'envoi du groupe de films courant, ou null sans groupe ou sans état. */
    public static DemandesVod.Film film(
            SourceFicheFilmBase source,
            DonneesFicheFilm donnees,
            Function0 onLecture,
            Function1 onReprise
    ) {
        FilmRepository.FilmGroup groupeCourant = donnees.getGroupeCourant();
        EtatFicheFilm etat = donnees.getEtat();
        if (groupeCourant == null || etat == null) return null;
        return new DemandesVod.Film(
                source.getProfile(),
                source.getFilms(),
                groupeCourant,
                etat.getTitre(),
                etat.getAffiche(),
                new EnregistrementRef(source, groupeCourant, (byte) 11),
                onLecture,
                new LectureRef(donnees, onReprise, (byte) 1)
        );
    }

    /** Demande d'envoi de l'épisode ciblé, avec sa reprise, ou null sans épisode. */
    public static DemandeEnvoi demandeEpisode(
            DemandesVod.Serie serie,
            DonneesFicheSerie donnees,
            SourceFicheSerieBase source
    ) {
        SeriesRepository.Episode episode = donnees.episodeCible();
        if (episode == null) return null;
        long position = source.position(episode.getId());
        // A position of 0 or less starts from the beginning. Otherwise ResumeStore.resumeStart
        // derives the start from the saved position.
        long depart = position > 0L ? ResumeStore.Companion.resumeStart(position) : 0L;
        return DemandesVod.INSTANCE.episode(serie, episode, depart, null);
    }

    public static DemandesVod.Serie serie(
            SourceFicheSerieBase source,
            DonneesFicheSerie donnees,
            Function0 onLecture,
            Function1 onReprise
    ) {
        CatalogItem courant = donnees.getSerieCourante();
        EtatFicheSerie etat = donnees.getEtat();
        if (courant == null || etat == null) return null;
        return new DemandesVod.Serie(
                source.getProfile(),
                source.getSeries(),
                courant.getExternalId(),
                etat.getTitre(),
                etat.getAffiche(),
                donnees.ordreEpisodes(),
                new EpisodeRef(donnees, (byte) 1),
                new EpisodeRef(donnees, (byte) 2),
                onLecture,
                new LectureRef(donnees, onReprise, (byte) 2),
                new MeasureFunction(source, (byte) 23)
        );
    }

    public static DemandeEnvoi demandeFilm(
            Activity activity,
            DemandesVod.Film demande,
            DonneesFicheFilm donnees
    ) {
        FilmRepository.FilmVersion version = donnees.versionPourEnvoi();
        EtatFicheFilm etat = donnees.getEtat();
        // A missing version blocks the request, but a missing state only means starting from 0.
        if (version == null) return null;
        long position = 0L;
        if (etat != null) {
            // The saved position comes from the first VersionFiche whose id equals the chosen
            // version's item external id. Without a match the film starts at 0.
            Iterable<VersionFiche> versions = etat.getVersions();
            VersionFiche firstOrNull = null;
            if (versions != null) {
                Iterator<VersionFiche> iterator = versions.iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        VersionFiche next = iterator.next();
                        if (EqualsUtil.areEqual(next.getId(), version.getItem().getExternalId())) {
                            firstOrNull = next;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            VersionFiche versionCourante = firstOrNull;
            if (versionCourante != null) {
                position = versionCourante.getPositionMs();
            }
        }
        long depart = position > 0L ? ResumeStore.Companion.resumeStart(position) : 0L;
        return DemandesVod.INSTANCE.film(activity, demande, version, depart, null);
    }

    public static String raisonEpisode(Activity activity, SeriesRepository.Episode episode) {
        CastEnvoi cast = CastEnvoi.Companion.de(activity);
        // Sending counts as available only when the activity yields a CastEnvoi whose
        // permis(false) is true. DemandesVod turns that flag and the episode into the reason text.
        boolean castDisponible = cast != null && cast.permis(false);
        return DemandesVod.INSTANCE.raisonEpisode(episode, castDisponible);
    }

    public static String episodeLine(
            DonneesFicheSerie donnees,
            SeriesRepository.Episode episode
    ) {
        // The player line is built from the season number, the episode number and the title as
        // DonneesFicheSerie gives it.
        return TextesFiche.INSTANCE.ligneEpisodeLecteur(
                episode.getSeasonNumber(),
                episode.getEpisodeNumber(),
                donnees.titreEpisode(episode)
        );
    }

    public static boolean episodeEnvoyable(Activity activity, SeriesRepository.Episode episode) {
        // The episode check runs first, so an episode that cannot be sent returns false without
        // looking up the cast.
        if (!DemandesVod.INSTANCE.episodeEnvoyable(episode)) return false;
        CastEnvoi cast = CastEnvoi.Companion.de(activity);
        return cast != null && cast.permis(false);
    }

    public static boolean filmEnvoyable(Activity activity, DemandesVod.Film demande) {
        // A null request is never sendable, whatever the cast state.
        if (demande == null || !DemandesVod.INSTANCE.filmEnvoyable(demande)) return false;
        CastEnvoi cast = CastEnvoi.Companion.de(activity);
        return cast != null && cast.permis(false);
    }

    public static String raisonFilm(Activity activity, DemandesVod.Film demande) {
        CastEnvoi cast = CastEnvoi.Companion.de(activity);
        boolean castDisponible = cast != null && cast.permis(false);
        return DemandesVod.INSTANCE.raisonFilm(demande, castDisponible);
    }

    public static long episodePosition(
            SourceFicheSerieBase source,
            SeriesRepository.Episode episode
    ) {
        return source.position(episode.getId());
    }

    public static Unit episodeLecture(
            DonneesFicheSerie donnees,
            Function1 onReprise,
            SeriesRepository.Episode episode,
            long depart
    ) {
        // lectureEpisodeA may return null, in which case onReprise is not called.
        LectureEpisode lecture = donnees.lectureEpisodeA(episode.getId(), depart);
        if (lecture != null) onReprise.invoke(lecture);
        return Unit.INSTANCE;
    }

    public static Unit recordEpisode(DonneesFicheSerie donnees, SeriesRepository.Episode episode) {
        donnees.noterEpisode(episode);
        return Unit.INSTANCE;
    }

    public static Unit recordFilmPlayback(
            SourceFicheFilmBase source,
            FilmRepository.FilmGroup item,
            FilmRepository.FilmVersion version
    ) {
        source.noterLecture(item, version);
        return Unit.INSTANCE;
    }

    public static Unit filmPlayback(
            DonneesFicheFilm donnees,
            Function1 onReprise,
            FilmRepository.FilmVersion version,
            long depart
    ) {
        // The film is looked up by the external id of the version's item, and a null result skips
        // the callback.
        LectureFilm lecture = donnees.lectureA(version.getItem().getExternalId(), depart);
        if (lecture != null) onReprise.invoke(lecture);
        return Unit.INSTANCE;
    }
}
