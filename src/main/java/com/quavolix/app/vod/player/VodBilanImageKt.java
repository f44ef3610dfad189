/*
 * Builds the French diagnostic text for video playback, and short descriptions of decoder output
 * formats. lignesBilanImage reads the player's current video and audio formats and its decoder
 * counters. It also queries the default display through ecranDuBilan and describes the stream
 * through fluxImage. It then gathers the readings of the engine's timestamp, reordering, display
 * and frame-count helpers into one multi-line string. formatCourt and formatCourtEntier read
 * optional integer keys from a MediaFormat, and a missing or unreadable key becomes "?" or is left
 * out.
 */
package com.quavolix.app.vod.player;

import androidx.media3.common.Format;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaFormat;
import android.view.Display;

import com.quavolix.app.lecturecommune.cadence.CadenceSps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.EqualsUtil;
import unnamed.Failure;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import unnamed.Result;
import unnamed.StringUtils;

public final class VodBilanImageKt {
    public static Sequence unitesNal(byte[] bs) {
        return fluxImageUnites(bs);
    }

    public static final String lignesBilanImage(VodPlayerEngine engine) {
        String str;
        // The alternative looping mode is the SECOURS mode; this flag decides whether the
        // reordering line and the late-display breakdown are added below.
        boolean loopAlt = engine.getModeLecture() == RegleLoopingAlternatif.Mode.SECOURS;
        ExoPlayerImpl lecteurImage = (ExoPlayerImpl) engine.getPlayer();
        // checkThread runs before every read of a player field, so the whole report must be built
        // on the player's thread; the player is fetched and checked again before the counters and
        // the audio format are read.
        lecteurImage.verifyApplicationThread();
        Format videoFormat = lecteurImage.videoFormat;
        ExoPlayerImpl lecteurCompteurs = (ExoPlayerImpl) engine.getPlayer();
        lecteurCompteurs.verifyApplicationThread();
        DecoderCounters videoCounters = lecteurCompteurs.videoDecoderCounters;
        if (videoCounters != null) {
            // Locks the counters so values written by the playback thread are visible here
            synchronized (videoCounters) {
            }
        }
        // When the display can't be queried this pair holds 0 and "inconnu", and that 0 rate is
        // what the display reading receives further down.
        Pair aideRow = ecranDuBilan(engine.getAppContext$app());
        float cadenceEcran = ((Number) aideRow.getFirst()).floatValue();
        StringBuilder builder = new StringBuilder();
        builder.append("Mode : ");
        if (loopAlt) {
            str = "Looping alternatif";
        } else {
            str = "normal";
        }
        builder.append(str);
        builder.append("\nÉcran : ").append((String) aideRow.getSecond()).append("\nDécodeur d'image : ");
        String dernierDecodeurImage = engine.getDernierDecodeurImage$app();
        // Shows the last video decoder name with its kind, or "inconnu" when none has been
        // recorded; the resolution is appended only when both dimensions are positive.
        builder.append(dernierDecodeurImage != null ? dernierDecodeurImage + " (" + JournalText.INSTANCE.decoderKind(dernierDecodeurImage) + ")" : "inconnu");
        if (videoFormat != null && videoFormat.width > 0 && videoFormat.height > 0) {
            builder.append(" · ").append(videoFormat.width).append('x').append(videoFormat.height);
        }
        builder.append("\nFlux : ").append(fluxImage(videoFormat)).append('\n');
        String formatSortieImage = engine.getFormatSortieImage$app();
        if (formatSortieImage != null) {
            builder.append("Format donné par le décodeur : ").append(formatSortieImage).append('\n');
        }
        // A missing video format passes -1 as the frame rate to the timestamp regularity lines.
        builder.append(RegulariteHorodatages.Companion.lignes(videoFormat != null ? videoFormat.frameRate : -1.0f, engine.getHorodatages$app().releve())).append('\n');
        if (loopAlt) {
            builder.append(RemiseEnOrdre.Companion.ligne(engine.getRemiseEnOrdre$app().releve())).append('\n');
        }
        builder.append(ReleveAffichage.Companion.lignes(engine.getReleveAffichage$app().releve(cadenceEcran))).append('\n');
        // Without decoder counters both loss figures print "?", and the rendered and skipped
        // counts are left out.
        builder.append("Images jetées en retard : ").append(videoCounters != null ? Long.valueOf(CompteursImages.Companion.jeteesEnRetard(videoCounters.droppedBufferCount, videoCounters.droppedInputBufferCount)) : "?").append(" · perdues avant le décodeur : ").append(videoCounters != null ? Long.valueOf(CompteursImages.Companion.perduesAuDecodeur(videoCounters.droppedInputBufferCount)) : "?");
        if (videoCounters != null) {
            builder.append(" · affichées : ").append(videoCounters.renderedOutputBufferCount).append(" · sautées : ").append(videoCounters.skippedOutputBufferCount);
        }
        if (loopAlt) {
            // The late-display list is read by position, so it must hold at least three buckets,
            // in the order 30-100 ms, 100-250 ms and 250-500 ms.
            List<Long> retards = engine.getCompteursImages$app().retardsLecture();
            builder.append(" · affichées en retard : ").append(engine.getCompteursImages$app().afficheesEnRetardLecture()).append(" (30-100 ms : ").append(retards.get(0).longValue()).append(", 100-250 ms : ").append(retards.get(1).longValue()).append(", 250-500 ms : ").append(retards.get(2).longValue()).append(')');
        }
        builder.append('\n');
        if (videoCounters != null) {
            int nbImages = videoCounters.videoFrameProcessingOffsetCount;
            // The average is skipped when no offset has been counted, which also keeps the
            // division from running with a zero divisor.
            if (nbImages > 0) {
                // Average offset in milliseconds: for example, a total of 45000 µs over 3 images
                // gives 15000 µs, printed as "15,0 ms" with the French decimal comma.
                double moyenneMs = videoCounters.totalVideoFrameProcessingOffsetUs / nbImages / 1000.0d;
                builder.append("Avance moyenne du décodeur sur l'affichage : ").append(String.format(Locale.FRANCE, "%.1f ms", Arrays.copyOf(new Object[]{Double.valueOf(moyenneMs)}, 1))).append(" (").append(videoCounters.videoFrameProcessingOffsetCount).append(" images)\n");
            }
        }
        builder.append("Sortie du son : coupures ").append(engine.getCoupuresSon$app().get());
        ExoPlayerImpl lecteurSon = (ExoPlayerImpl) engine.getPlayer();
        lecteurSon.verifyApplicationThread();
        Format audioFormat = lecteurSon.audioFormat;
        if (audioFormat != null) {
            String sampleMime = audioFormat.sampleMimeType;
            if (sampleMime != null) {
                // Keeps only the part after the slash, so "audio/mp4a-latm" shows as "mp4a-latm";
                // a MIME type with no slash is shown whole.
                builder.append(" · son ").append(StringUtils.substringAfter(sampleMime, '/', sampleMime));
            }
        }
        return builder.toString();
    }

    /**
     * Returns the current refresh rate of display 0, paired with a text that gives this rate, the
     * physical size and the distinct rates of all supported modes.
     */
    private static final Pair ecranDuBilan(Context context) {
        Object aide;
        try {
            Display display = context.getSystemService(DisplayManager.class).getDisplay(0);
            Display.Mode courant = display.getMode();
            Display.Mode[] modes = display.getSupportedModes();
            ArrayList<String> cadences = new ArrayList<>(modes.length);
            for (Display.Mode mode : modes) {
                // Each rate is formatted to two decimals before duplicates are removed, so modes
                // that differ only in resolution, such as two 60 Hz modes, list "60,00" once.
                cadences.add(String.format(Locale.FRANCE, "%.2f", Arrays.copyOf(new Object[]{Float.valueOf(mode.getRefreshRate())}, 1)));
            }
            String propose = CollectionUtils.joinToString(CollectionUtils.sorted(CollectionUtils.distinct(cadences)), ", ", null, null, null, 62);
            Float cadenceCourante = courant.getRefreshRate();
            String description = String.format(Locale.FRANCE, "%.2f Hz", Arrays.copyOf(new Object[]{Float.valueOf(courant.getRefreshRate())}, 1))
                    + " · " + courant.getPhysicalWidth() + 'x' + courant.getPhysicalHeight() + " · proposées : " + propose + " Hz";
            aide = new Pair(cadenceCourante, description);
        } catch (Throwable th) {
            aide = new Failure(th);
        }
        if (Result.exceptionOrNull(aide) != null) {
            Float inconnue = 0.0f;
            aide = new Pair(inconnue, "inconnu");
        }
        return (Pair) aide;
    }

    /**
     * For H.264, finds the first sequence parameter set among the NAL units of the initialization
     * data and reports profile, level, scan type, size, picture order count type and maximum
     * reordered frames; other formats give their MIME type, and no format gives "inconnu".
     */
    private static final String fluxImage(Format videoFormat) {
        String workMime;
        if (videoFormat != null && EqualsUtil.areEqual(videoFormat.sampleMimeType, "video/avc")) {
            List<byte[]> list = videoFormat.initializationData;
            // The initialization buffers are flattened into one lazy stream of NAL units, walked
            // only until the first SPS is found.
            Iterator it = SequencesKt.flatMap(CollectionsKt.asSequence(list), VodBilanImageKt::unitesNal).iterator();
            byte[] sps = null;
            while (it.hasNext()) {
                byte[] unite = (byte[]) it.next();
                // NAL unit type 7 is the sequence parameter set
                if (unite.length != 0 && (unite[0] & 31) == 7) {
                    sps = unite;
                    break;
                }
            }
            if (sps == null) {
                return "H.264, SPS absent";
            }
            Object lu;
            try {
                lu = NalUnitUtil.parseSpsNalUnit(sps, 0, sps.length);
            } catch (Throwable th) {
                lu = new Failure(th);
            }
            // A parser exception counts as no result, so a corrupt SPS produces "SPS illisible"
            // and does not fail the whole report.
            if (Result.exceptionOrNull(lu) != null) {
                lu = null;
            }
            NalUnitUtil.SpsData spsData = (NalUnitUtil.SpsData) lu;
            if (spsData == null) {
                return "H.264, SPS illisible";
            }
            int i = spsData.profileIdc;
            int i2 = spsData.levelIdc;
            // frame_mbs_only set means every picture is coded as a frame, so the stream is
            // progressive; when it is clear, field coding and thus interlacing may occur.
            if (spsData.frameMbsOnly) {
                workMime = "progressif (frame_mbs_only)";
            } else {
                workMime = "ENTRELACÉ possible (frame_mbs_only = 0)";
            }
            return "H.264 profil " + i + " niveau " + i2 + " · " + workMime + " · " + spsData.width + 'x' + spsData.height + " · ordre des images type " + spsData.picOrderCountType + " · images réordonnées max " + spsData.maxNumReorderFrames;
        }
        String noyauHarmonise = videoFormat != null ? videoFormat.sampleMimeType : null;
        if (noyauHarmonise == null) {
            return "inconnu";
        }
        return noyauHarmonise;
    }

    private static final Sequence fluxImageUnites(byte[] bs) {
        return CollectionUtils.asSequence(CadenceSps.INSTANCE.unites(bs));
    }

    /**
     * Gives one line with the coded size, the visible size from the crop rectangle, the stride and
     * the frame rate; each optional part appears only when its key reads as an integer.
     */
    public static final String formatCourt(MediaFormat format) {
        Integer largeurSrc = formatCourtEntier(format, "width");
        Integer hauteurSrc = formatCourtEntier(format, "height");
        Integer gaucheCrop = formatCourtEntier(format, "crop-left");
        Integer hautCrop = formatCourtEntier(format, "crop-top");
        Integer droiteCrop = formatCourtEntier(format, "crop-right");
        Integer basCrop = formatCourtEntier(format, "crop-bottom");
        StringBuilder builder = new StringBuilder();
        builder.append(largeurSrc == null ? "?" : largeurSrc).append('x');
        builder.append(hauteurSrc == null ? "?" : hauteurSrc);
        // Crop edges are inclusive, so one is added: crop-left 0 and crop-right 1919 give a
        // visible width of 1920.
        if (gaucheCrop != null && hautCrop != null && droiteCrop != null && basCrop != null) {
            builder.append(" · montrée ").append((droiteCrop.intValue() - gaucheCrop.intValue()) + 1).append('x').append((basCrop.intValue() - hautCrop.intValue()) + 1);
        }
        Integer pasOctets = formatCourtEntier(format, "stride");
        if (pasOctets != null) {
            builder.append(" · pas ").append(pasOctets.intValue());
        }
        Integer cadence = formatCourtEntier(format, "frame-rate");
        if (cadence != null) {
            builder.append(" · ").append(cadence.intValue()).append(" i/s");
        }
        return builder.toString();
    }

    /**
     * Returns null when the key is absent or its value can't be read as an integer, so callers
     * need only a null check.
     */
    private static final Integer formatCourtEntier(MediaFormat fmt, String nom) {
        if (!fmt.containsKey(nom)) {
            return null;
        }
        Object valeur;
        try {
            valeur = Integer.valueOf(fmt.getInteger(nom));
        } catch (Throwable th) {
            valeur = new Failure(th);
        }
        if (valeur instanceof Failure) {
            valeur = null;
        }
        return (Integer) valeur;
    }
}
