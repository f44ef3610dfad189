/*
 * An immutable record of what is needed to start one episode: its identity, stream address, start
 * offset in milliseconds, title and subtitle lines, an info action, the following episode and a
 * subtitle request. The constructor stores every argument once and the getters return it
 * unchanged, with no checks, so null values reach readers as they were given.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.opensubtitles.SubtitleRequest;

import kotlin.jvm.functions.Function0;

/**
 * Le dossier de lecture d'un épisode : adresse, point de départ, titres,
 * épisode suivant et demande de sous-titres.
 */
public final class LectureEpisode
{
    private final String                 episodeId;
    private final String                 adresse;
    /**
     * The start offset in milliseconds, stored as given; zero or a negative value is accepted
     * without any check.
     */
    private final long                   departMs;
    private final String                 titre;
    private final String                 sousTitre;
    private final Function0            info;
    /**
     * The descriptor of the following episode; nothing here tests it, so a null comes back from
     * getSuivant as is.
     */
    private final SuivantEpisode        suivant;
    private final SubtitleRequest   sousTitres;

    public LectureEpisode(String episodeId, String adresse, long departMs,
                          String titre, String sousTitre, Function0 info,
                          SuivantEpisode suivant, SubtitleRequest sousTitres) {
        this.episodeId  = episodeId;
        this.adresse    = adresse;
        this.departMs   = departMs;
        this.titre      = titre;
        this.sousTitre  = sousTitre;
        this.info       = info;
        this.suivant    = suivant;
        this.sousTitres  = sousTitres;
    }

    public final String getAdresse() {
        return adresse;
    }

    public final long getDepartMs() {
        return departMs;
    }

    public final String getEpisodeId() {
        return episodeId;
    }

    public final Function0 getInfo() {
        return info;
    }

    public final String getSousTitre() {
        return sousTitre;
    }

    public final SubtitleRequest getSousTitres() {
        return sousTitres;
    }

    public final SuivantEpisode getSuivant() {
        return suivant;
    }

    public final String getTitre() {
        return titre;
    }
}
