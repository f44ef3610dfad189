/*
 * An immutable record of what is needed to start one film version: the version identity, stream
 * address, start offset in milliseconds, titles, a rank, an info action, separate lists of
 * alternative qualities and alternative versions, and a subtitle request. The constructor stores
 * each argument as given, and the getters return the same references. Both lists are therefore
 * shared with whoever built the object, and a later change to either list shows through its
 * getter.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.opensubtitles.SubtitleRequest;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Le dossier de lecture d'un film : la version jouée, son adresse, son point
 * de départ, ses titres, son rang, les autres qualités et versions, et la
 * demande de sous-titres.
 */
public final class LectureFilm
{
    private final String             versionId;
    private final String             adresse;
    private final long               departMs;
    private final String             titre;
    private final String             sousTitre;
    /**
     * The rank is kept exactly as passed; no bound is checked here against a maximum such as the
     * one from OutilsFiche.rangMax.
     */
    private final int              rang;

    private final Function0                 info;
    /**
     * Alternative qualities and alternative versions are kept in two distinct lists, and either
     * may be empty or null, since nothing here checks them.
     */
    private final List<AutreVersionLecture> autresQualites;
    private final List<AutreVersionLecture> autresVersions;
    private final SubtitleRequest      sousTitres;

    public LectureFilm(String versionId, String adresse, long departMs,
                       String titre, String sousTitre, int rang,
                       Function0 info,
                       List<AutreVersionLecture> autresQualites,
                       List<AutreVersionLecture> autresVersions,
                       SubtitleRequest sousTitres) {
        this.versionId      = versionId;
        this.adresse        = adresse;
        this.departMs       = departMs;
        this.titre          = titre;
        this.sousTitre      = sousTitre;
        this.rang         = rang;
        this.info           = info;
        this.autresQualites = autresQualites;
        this.autresVersions = autresVersions;
        this.sousTitres      = sousTitres;
    }

    public final String getAdresse() {
        return adresse;
    }

    public final List<AutreVersionLecture> getAutresQualites() {
        return autresQualites;
    }

    public final List<AutreVersionLecture> getAutresVersions() {
        return autresVersions;
    }

    public final long getDepartMs() {
        return departMs;
    }

    public final Function0 getInfo() {
        return info;
    }

    public final int getRang() {
        return rang;
    }

    public final String getSousTitre() {
        return sousTitre;
    }

    public final SubtitleRequest getSousTitres() {
        return sousTitres;
    }

    public final String getTitre() {
        return titre;
    }

    public final String getVersionId() {
        return versionId;
    }
}
