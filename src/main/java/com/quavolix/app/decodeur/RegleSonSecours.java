/*
 * Covers the sound fallback through FFmpeg: recognising a device decoder failure on an audio
 * track, deciding whether to hide the Android decoder or restart the sound with FFmpeg at the same
 * position, and writing the REPLI_SON story. The FFMPEG MIME set drives both decisions, and texte
 * reuses RecitDecodeur.minutes for the position. No state is kept: the once-per-track rule rests
 * on the dejaRepris flag the caller passes.
 */
package com.quavolix.app.decodeur;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.StringUtils;
import kotlin.ranges.IntRange;

/**
 * La logique pure du son de secours par FFmpeg : reconnaître un échec d'un
 * décodeur de son de l'appareil, décider de reprendre le son par FFmpeg au
 * même endroit, et raconter ce repli.
 */
public final class RegleSonSecours {

    /** Les codes qui désignent un décodeur de l'appareil. */
    private static final IntRange CODES_DECODEUR = new IntRange(4001, 4005);

    /** Les MIME de son que FFmpeg sait décoder. */
    private static final Set<String> FFMPEG = new LinkedHashSet<>(Arrays.asList(
            "audio/mpeg", "audio/mpeg-l1", "audio/mpeg-l2",
            "audio/ac3", "audio/eac3", "audio/eac3-joc",
            "audio/vnd.dts", "audio/vnd.dts.hd", "audio/true-hd",
            "audio/mp4a-latm", "audio/alac", "audio/flac",
            "audio/opus", "audio/vorbis"
    ));

    public static final RegleSonSecours INSTANCE = new RegleSonSecours();

    private RegleSonSecours() {
    }

    /** Les logs ne doivent jamais contenir d'espace. */
    private String sansEspace(String texte) {
        // Each run of whitespace becomes one underscore, as in the image stories.
        return Pattern.compile("\\s+").matcher(texte).replaceAll("_");
    }

    /** FFmpeg sait-il lire ce MIME ? */
    public boolean ffmpegSaitLire(String mimeAudio) {
        // A null MIME gives false; the input is lowercased first, so "AUDIO/FLAC" matches.
        return mimeAudio != null && FFMPEG.contains(mimeAudio.toLowerCase(Locale.ROOT));
    }

    /** Le nom du décodeur de son nomme-t-il FFmpeg ? */
    public boolean estFfmpeg(String decodeurAudio) {
        // A null name gives false; otherwise the name is searched for "ffmpeg".
        return decodeurAudio != null && StringUtils.contains(decodeurAudio, "ffmpeg", true);
    }

    /**
     * Faut-il cacher le décodeur Android pour cette piste : les deux réglages
     * actifs, une piste de son, et FFmpeg sait la lire.
     */
    public boolean cacherDecodeurAndroid(boolean automatique, String mimeAudio, boolean individuel) {
        // Needs a non-null mimeAudio, because startsWith runs before the null test in
        // ffmpegSaitLire.
        return automatique && individuel && mimeAudio.startsWith("audio/") && ffmpegSaitLire(mimeAudio);
    }

    /** Échec d'un décodeur de l'appareil sur une piste de son. */
    public boolean echecSon(int code, String mimeAudio) {
        // Requires a code within the bounds held by CODES_DECODEUR and an "audio/" MIME; a null
        // MIME gives false.
        return CODES_DECODEUR.getFirst() <= code && code <= CODES_DECODEUR.getLast()
                && mimeAudio != null && mimeAudio.startsWith("audio/");
    }

    /**
     * Faut-il reprendre le SON au même endroit par FFmpeg ? Une seule fois
     * par piste, jamais à l'arrêt, jamais si le son est déjà sur FFmpeg.
     */
    public boolean reprendreAvecFfmpeg(boolean automatique, String mimeAudio, String decodeurAudio,
                                       boolean dejaRepris, boolean arrete, boolean echecConfirme) {
        // All six conditions must hold: a second failure on a track already restarted (dejaRepris
        // true) gives false, and so does a track whose decoder name already contains ffmpeg.
        return automatique && !arrete && !dejaRepris && echecConfirme
                && ffmpegSaitLire(mimeAudio) && !estFfmpeg(decodeurAudio);
    }

    /**
     * Le récit d'une piste de son reprise par FFmpeg : une ligne
     * {@code REPLI_SON} puis le détail en clair.
     *
     * @param positionMs l'instant de la reprise, pour le récit en minutes
     */
    public String texte(String mimeAudio, String decodeurDepart, String decodeurFinal,
                        String resultat, String lecteur, long positionMs) {
        // format is the MIME subtype, or "?" when the MIME is null; it is not passed through
        // sansEspace, and neither are resultat nor lecteur.
        var format = mimeAudio != null ? StringUtils.substringAfterLast(mimeAudio, '/', mimeAudio) : "?";
        // comme pour les replis images : jamais un espace dans les logs
        var de = sansEspace(decodeurDepart == null ? "?" : decodeurDepart);
        var sous = sansEspace(decodeurFinal == null ? "?" : decodeurFinal);
        var b = new StringBuilder("REPLI_SON piste=son")
                .append(" format=").append(format)
                .append(" depart=").append(de)
                .append(" final=").append(sous)
                .append(" resultat=").append(resultat)
                .append(" lecteur=").append(lecteur)
                .append('\n');
        // The detail line keeps the starting decoder's name as it is; only the log line replaces
        // spaces.
        b.append("Piste en échec : son : ").append(decodeurDepart == null ? "?" : decodeurDepart).append('\n');
        b.append("Repli : son par FFmpeg, au même endroit (")
                .append(RecitDecodeur.INSTANCE.minutes(positionMs))
                .append("), pour ce film seulement")
                .append('\n');
        b.append("Final : ").append(decodeurFinal == null ? "aucun décodeur de son ouvert" : decodeurFinal)
                .append('\n');
        // A null resultat throws in the switch; any value other than "reussi" or "echec", e.g.
        // "autre_version", reads as stopped before the restart.
        b.append("Issue : ").append(switch (resultat) {
            case "reussi" -> "lecture faite";
            case "echec" -> "lecture impossible, message affiché";
            default -> "lecture arrêtée avant la reprise";
        });
        return b.toString();
    }
}
