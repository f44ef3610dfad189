/*
 * Derives stable descriptions of a video format: a short codec name, a height class, the key
 * "codec|profil|taille" used for learned rules, readable profile names, the effective bit depth
 * and the one-line text used in the stories. codecCourt is the base of every other method, so
 * changing its output changes every key that cle produces. Profile constants come from Android's
 * MediaCodecInfo.CodecProfileLevel.
 */
package com.quavolix.app.decodeur;

import static android.media.MediaCodecInfo.CodecProfileLevel.*;

import android.media.MediaFormat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.StringUtils;

/**
 * La logique pure des règles par format qui appartiennent aux décodeurs :
 * clé de format (règle apprise), lignes des récits, bits effectifs.
 */
public final class RegleFormat {

    /**
     * Profiles counted as 10-bit for each codec; bits picks the set that matches codecCourt.
     */
    private static final Set<Integer> HEVC_10_BITS = new LinkedHashSet<>(Arrays.asList(
            HEVCProfileMain10, HEVCProfileMain10HDR10, HEVCProfileMain10HDR10Plus
    ));
    private static final Set<Integer> VP9_10_BITS = new LinkedHashSet<>(Arrays.asList(
            VP9Profile2, VP9Profile3, VP9Profile2HDR, VP9Profile3HDR, VP9Profile2HDR10Plus, VP9Profile3HDR10Plus
    ));
    private static final Set<Integer> AV1_10_BITS = new LinkedHashSet<>(Arrays.asList(
            AV1ProfileMain10, AV1ProfileMain10HDR10, AV1ProfileMain10HDR10Plus
    ));

    private static final int AVC_HIGH10 = AVCProfileHigh10;
    private static final int AVC_HIGH422 = AVCProfileHigh422;
    private static final int AVC_HIGH444 = AVCProfileHigh444;

    /**
     * Display names exist only for AVC and HEVC profiles; any profile missing here prints as "n° "
     * followed by its number.
     */
    private static final Map<Integer, String> NOMS_AVC = new LinkedHashMap<>();
    private static final Map<Integer, String> NOMS_HEVC = new LinkedHashMap<>();

    static {
        NOMS_AVC.put(AVCProfileBaseline, "Baseline");
        NOMS_AVC.put(AVCProfileMain, "Main");
        NOMS_AVC.put(AVCProfileExtended, "Extended");
        NOMS_AVC.put(AVCProfileHigh, "High");
        NOMS_AVC.put(AVCProfileHigh10, "High 10");
        NOMS_AVC.put(AVCProfileHigh422, "High 4:2:2");
        NOMS_AVC.put(AVCProfileHigh444, "High 4:4:4");
        NOMS_AVC.put(AVCProfileConstrainedBaseline, "Constrained Baseline");
        NOMS_AVC.put(AVCProfileConstrainedHigh, "Constrained High");

        NOMS_HEVC.put(HEVCProfileMain, "Main");
        NOMS_HEVC.put(HEVCProfileMain10, "Main 10");
        NOMS_HEVC.put(HEVCProfileMainStill, "Main Still");
        NOMS_HEVC.put(HEVCProfileMain10HDR10, "Main 10 HDR10");
        NOMS_HEVC.put(HEVCProfileMain10HDR10Plus, "Main 10 HDR10+");
    }

    public static final RegleFormat INSTANCE = new RegleFormat();

    private RegleFormat() {
    }

    /** Bits effectifs : ceux déclarés, sinon déduits du profil (10 ou 8). */
    public int bits(String mime, Integer profil, int bitsDeclares) {
        // Declared bits above 0 always win; a null profile, or a codec without a 10-bit list,
        // gives 8. For example bits("video/hevc", HEVCProfileMain10, 0) gives 10.
        if (bitsDeclares > 0) return bitsDeclares;
        if (profil == null) return 8;
        boolean dixBits = switch (codecCourt(mime)) {
            case "hevc" -> HEVC_10_BITS.contains(profil);
            case "vp9" -> VP9_10_BITS.contains(profil);
            case "av1" -> AV1_10_BITS.contains(profil);
            // profil is unboxed here, so the comparison is by value.
            case "avc" -> profil == AVC_HIGH10 || profil == AVC_HIGH422 || profil == AVC_HIGH444;
            default -> false;
        };
        return dixBits ? 10 : 8;
    }

    public String cle(String mime, int profil, int hauteur) {
        // The height is reduced to its class, e.g. a 1080-line HEVC stream gives
        // "hevc|<profil>|fhd", so 1000 and 1080 lines share one key.
        return codecCourt(mime) + "|" + profil + "|" + taille(hauteur);
    }

    /** avc, hevc, av1, vp9, mpeg2, mpeg4 ou vp8 — le reste : sous-type réduit à [a-z0-9.-]. */
    public String codecCourt(String mime) {
        // mime must be non-null; matching happens after lowercasing, so "VIDEO/AVC" still gives
        // "avc".
        return switch (mime.toLowerCase(Locale.ROOT)) {
            case MediaFormat.MIMETYPE_VIDEO_AVC -> "avc";
            case MediaFormat.MIMETYPE_VIDEO_HEVC -> "hevc";
            case MediaFormat.MIMETYPE_VIDEO_AV1 -> "av1";
            case MediaFormat.MIMETYPE_VIDEO_VP9 -> "vp9";
            case MediaFormat.MIMETYPE_VIDEO_VP8 -> "vp8";
            case MediaFormat.MIMETYPE_VIDEO_MPEG2 -> "mpeg2";
            case MediaFormat.MIMETYPE_VIDEO_MPEG4 -> "mpeg4";
            default -> {
                // The lowercased subtype keeps only a–z, digits, '.' and '-', e.g. "x-foo_bar"
                // becomes "x-foobar"; if nothing remains the name is "inconnu".
                var brut = StringUtils.substringAfterLast(mime, '/', mime).toLowerCase(Locale.ROOT);
                // ne garder que les caractères sûrs pour une clé
                var net = Pattern.compile("[^a-z0-9.-]").matcher(brut).replaceAll("");
                yield net.isEmpty() ? "inconnu" : net;
            }
        };
    }

    public String nomProfil(String mime, Integer profil) {
        // A null profile gives "inconnu"; codecs other than avc and hevc always print "n°
        // <profil>".
        if (profil == null) return "inconnu";
        String nom = switch (codecCourt(mime)) {
            case "avc" -> NOMS_AVC.get(profil);
            case "hevc" -> NOMS_HEVC.get(profil);
            default -> null;
        };
        return nom != null ? nom : "n° " + profil;
    }

    /** sd ≤ 576, hd ≤ 720, fhd ≤ 1080, uhd au-delà, inconnue à 0. */
    public String taille(int hauteur) {
        // Bounds are inclusive: 576 gives sd, 577 hd, 720 hd, 1080 fhd, 1081 uhd; zero or negative
        // gives "inconnue".
        if (hauteur <= 0) return "inconnue";
        if (hauteur <= 576) return "sd";
        if (hauteur <= 720) return "hd";
        if (hauteur <= 1080) return "fhd";
        return "uhd";
    }

    public String texte(FormatImage format) {
        // The size prints only when both dimensions are positive.
        var taille = format.getLargeur() > 0 && format.getHauteur() > 0
                ? format.getLargeur() + "x" + format.getHauteur()
                : "taille inconnue";
        // Locale.FRANCE gives a decimal comma with two places, e.g. 23.976 prints "23,98
        // images/s"; zero or less prints "cadence inconnue".
        var cadence = format.getCadence() > 0f
                ? String.format(Locale.FRANCE, "%.2f images/s", format.getCadence())
                : "cadence inconnue";
        // The bits printed are the format's own value, not recomputed through bits.
        return codecCourt(format.getMime())
                + ", profil " + nomProfil(format.getMime(), format.getProfil())
                + ", " + format.getBits() + " bits, " + taille
                + ", " + cadence;
    }
}
