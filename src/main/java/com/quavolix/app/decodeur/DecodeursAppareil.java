/*
 * Inspects the device's decoders for a media format. candidats looks up the decoders for the
 * format's MIME type and turns each into a CandidatDecodeur holding its name, a flag and whether
 * it accepts the format. formatImage gathers the MIME type, profile, bit depth from RegleFormat
 * and three format fields into a FormatImage. Neither method throws on lookup failures: they
 * degrade to a fallback list, false or null instead.
 */
package com.quavolix.app.decodeur;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import android.content.Context;
import android.util.Pair;

import com.quavolix.app.messages.Erreurs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import unnamed.Failure;
import unnamed.ResultUtils;
import unnamed.IterableUtils;
import unnamed.EmptyList;

public final class DecodeursAppareil {
    public static final DecodeursAppareil INSTANCE = new DecodeursAppareil();

    private DecodeursAppareil() {
    }

    public final List<CandidatDecodeur> candidats(Context context, Format format) {
        Object resultat;
        String mime = format.sampleMimeType;
        // Without a MIME type no lookup is possible, so EmptyList.INSTANCE is returned directly.
        if (mime == null) {
            return EmptyList.INSTANCE;
        }
        try {
            resultat = MediaCodecUtil.getDecoderInfos(mime, false, false);
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        // A lookup failure is logged but not rethrown, and the result then falls back to EmptyList.INSTANCE for
        // the loop below.
        final Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "lister les décodeurs d'image", erreur);
        }
        if (resultat instanceof Failure) {
            resultat = EmptyList.INSTANCE;
        }
        Iterable iterable = (Iterable) resultat;
        final ArrayList<CandidatDecodeur> arrayList = new ArrayList<>(IterableUtils.collectionSizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            MediaCodecInfo info = (MediaCodecInfo) it.next();
            // A decoder whose format check throws is still listed, but marked as not accepting the
            // format.
            try {
                resultat = info.supportsFormat(context, format);
            } catch (Throwable e) {
                resultat = new Failure(e);
            }
            Boolean bool = Boolean.FALSE;
            if (resultat instanceof Failure) {
                resultat = bool;
            }
            boolean accepteFormat = ((Boolean) resultat).booleanValue();
            // The second flag is true only when info.hardwareAccelerated is set and info.softwareOnly is not. A null info.name
            // makes requireNonNull throw, and that throw is not caught here.
            arrayList.add(new CandidatDecodeur(Objects.requireNonNull(info.name), info.hardwareAccelerated && !info.softwareOnly, accepteFormat));
        }
        return arrayList;
    }

    public final FormatImage formatImage(Format format) {
        String mime = format.sampleMimeType;
        // Only MIME types that pass MimeTypes.isVideo are described; any other type, or a missing one, gives
        // null.
        if (mime == null || !MimeTypes.isVideo(mime)) {
            return null;
        }
        Object resultat;
        try {
            HashMap map = MediaCodecUtil.decoderInfosCache;
            Pair pair = MediaCodecUtil.getCodecProfileAndLevel(format);
            resultat = pair != null ? (Integer) pair.first : null;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        // A failing profile lookup yields a null profile rather than aborting the whole
        // description.
        Integer profil = (Integer) (resultat instanceof Failure ? null : resultat);
        ColorInfo profilFormat = format.colorInfo;
        // Bit depth comes from RegleFormat.bits using the MIME type, the profile and format.colorInfo.lumaBitdepth
        // field, or -1 when colorInfo is null.
        return new FormatImage(mime, profil, RegleFormat.INSTANCE.bits(mime, profil, profilFormat != null ? profilFormat.lumaBitdepth : -1), format.width, format.height, format.frameRate);
    }
}
