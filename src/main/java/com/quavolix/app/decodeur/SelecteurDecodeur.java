/*
 * Narrows the decoder list for plain video tracks to one forced decoder. getDecoderInfos always
 * fetches the full list from MediaCodecUtil first. It filters only when the MIME type starts with
 * "video/" and neither a secure nor a tunnelling decoder is required. The forced name comes from
 * the shared GardienDecodeur, which is asked once per MIME type.
 */
package com.quavolix.app.decodeur;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;


/**
 * {@link MediaCodecSelector} qui remet à leur place les décodeurs forcés
 * (cf. {@link GardienDecodeur}).
 *
 * Pour une piste vidéo ni sécurisée ni en tunnel, si un décodeur a été forcé et
 * qu'il figure dans la liste, il est proposé seul, intact.
 *
 * Les décodeurs vidéo seulement, et quand rien n'a été forcé, ce sélecteur ne
 * fait rien : la liste rendue est celle de {@link MediaCodecUtil}, telle quelle.
 */
public final class SelecteurDecodeur implements MediaCodecSelector {

    private final GardienDecodeur gardien;

    public SelecteurDecodeur(GardienDecodeur gardien) {
        this.gardien = gardien;
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> tous =
                MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);

        // Secure and tunnelled playback keep the full list, so those paths never get a forced
        // decoder.
        boolean vise = mimeType.startsWith("video/")
                && !requiresSecureDecoder
                && !requiresTunnelingDecoder;
        if (!vise) return tous;

        String voulu = gardien.decodeurVoulu(mimeType);
        if (voulu == null) return tous;

        // Matching is by exact, case-sensitive name, and every entry with that name is kept in its
        // original order.
        List<MediaCodecInfo> seul = new ArrayList<>();
        for (MediaCodecInfo info : tous) {
            if (info.name.equals(voulu)) seul.add(info);
        }
        // Jamais déclaré ici ? Tant pis pour l'opérateur, rien ne casse.
        return seul.isEmpty() ? tous : seul;
    }
}
