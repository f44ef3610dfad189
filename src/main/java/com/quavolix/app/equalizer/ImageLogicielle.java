/*
 * Supplies decoder lists for a MIME type by asking the platform lookup. For video that needs
 * neither a secure nor a tunneled decoder, it moves software-only decoders to the front of the
 * list. It does this when the factory's temporary flag is set or DecodeurImageRetenu picks
 * software for this context and type. In every other case the original order is returned.
 */
package com.quavolix.app.equalizer;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import android.content.Context;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.quavolix.app.vod.player.DecodeurImageRetenu;

import java.util.Comparator;
import java.util.List;

import unnamed.CollectionUtils;
import kotlin.comparisons.ComparisonsKt;
import unnamed.StringUtils;

final class ImageLogicielle implements MediaCodecSelector {
    private final Context contexte;

    public ImageLogicielle(Context contexte) {
        this.contexte = contexte;
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mime, boolean needSecure, boolean needTunneling) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> decoders = MediaCodecUtil.getDecoderInfos(mime, needSecure, needTunneling);
        if (StringUtils.startsWith(mime, "video/", false) && !needSecure && !needTunneling
                && (EqualizerRenderersFactory.Companion.getImageLogicielleTemporaire()
                || DecodeurImageRetenu.INSTANCE.logiciel(contexte, mime))) {
            // Software decoders first.
            decoders = CollectionUtils.sortedWith(decoders, new Comparator<MediaCodecInfo>() {
                @Override
                public int compare(MediaCodecInfo a, MediaCodecInfo b) {
                    // Software-only decoders map to 0 and the rest to 1, so software decoders sort
                    // first.
                    return ComparisonsKt.compareValues(!a.softwareOnly ? 1 : 0, !b.softwareOnly ? 1 : 0);
                }
            });
        }
        return decoders;
    }
}
