/*
 * Chooses the frame rate of a video format for AnnonceReplay: a standard rate read from the H.264
 * or HEVC SPS is used first, otherwise the format's own positive rate is mapped to a known one.
 */
package com.quavolix.app.lecturecommune.cadence;

import androidx.media3.common.Format;

import com.quavolix.app.lofavod.CadenceEcran;


/**
 * La cadence d'un format vidéo : d'abord celle lue dans le SPS (H.264 ou HEVC), si elle est
 * standard ; sinon la cadence annoncée par le format, si elle est positive, ramenée à une
 * cadence connue.
 */
public final class CadenceDuFormat {
    public static final CadenceDuFormat INSTANCE = new CadenceDuFormat();

    private CadenceDuFormat() {}

    /** ``nullable`` : ``null`` si aucune cadence n'est connue. */
    public final Float lire(Format format) {
        format.getClass();
        CadenceSps.Video video;
        var p = format.sampleMimeType;

        if (p != null) {
            var hash = p.hashCode();
            // The hash only preselects; equals confirms it, so only exactly "video/avc" and
            // "video/hevc" are parsed from the SPS, and any other or null MIME type skips that
            // step.
            if (hash != -1662541442) {
                video = hash == 1331836730 && p.equals("video/avc") ? CadenceSps.Video.H264 : null;
            } else {
                video = p.equals("video/hevc") ? CadenceSps.Video.HEVC : null;
            }
        } else {
            video = null;
        }

        Number cadenceSps = null;

        if (video != null) {
            var cadence = CadenceSps.INSTANCE;
            var s = format.initializationData;
            // For these two types initData must be present; null throws here.
            s.getClass();

            cadenceSps = cadence.lire(video, s);
        }

        // Si le SPS donne une cadence standard, c'est elle qu'on rend.
        if (cadenceSps != null) {
            var cadenceSps2 = (Number) CadenceStandard.INSTANCE.standard(cadenceSps.floatValue());
            // A parsed rate that CadenceStandard does not accept falls through to the format's
            // declared rate.
            if (cadenceSps2 != null) return cadenceSps2.floatValue();
        }

        // Sinon, la cadence annoncée par le format, si elle est positive.
        var cadenceAnnoncee = format.frameRate;
        // A declared rate of 0 or below means unknown, and the method then returns null.
        if (cadenceAnnoncee > 0.0f) return CadenceEcran.INSTANCE.cadenceConnue(cadenceAnnoncee);

        return null;
    }
}
