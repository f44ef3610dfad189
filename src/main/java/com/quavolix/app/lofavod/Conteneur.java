/*
 * Lists the container formats a VOD file can be recognised as, each with the short key used in log
 * and trace lines. INCONNU serves as the fallback when no container has been read, and
 * getIndexEnFin marks the formats whose index may sit at the end of the file.
 */
package com.quavolix.app.lofavod;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Conteneur d'un fichier VOD, d'après son en-tête.
 */
public enum Conteneur {
    AVI("avi"),
    MKV("mkv"),
    WEBM("webm"),
    MP4("mp4"),
    TS("ts"),
    PS("mpeg-ps"),
    FLV("flv"),
    OGG("ogg"),
    ASF("asf"),
    MP3("mp3"),
    /**
     * Callers substitute INCONNU for a null container so that later decisions and texts always
     * have a key.
     */
    INCONNU("inconnu");

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    /** Tous les conteneurs identifiés. */
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getCle() {
        return cle;
    }

    /** Vrai pour les conteneurs dont l'index peut se trouver en fin de fichier. */
    public final boolean getIndexEnFin() {
        // MP4 counts here, but RegleFichierIncomplet.suite only switches to indexless reading for
        // MKV, WEBM and AVI.
        return this == AVI || this == MKV || this == WEBM || this == MP4;
    }

    private final String cle;

    private Conteneur(String cle) {
        this.cle = cle;
    }
}
