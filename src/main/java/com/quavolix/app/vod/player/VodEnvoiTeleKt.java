/*
 * Reports the audio language and the playback position of the fullscreen player, each null while
 * the player isn't open.
 */
package com.quavolix.app.vod.player;

import androidx.media3.common.TrackGroup;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayerImpl;

import java.util.Iterator;
import java.util.List;

import unnamed.EmptyList;
import unnamed.Failure;
import unnamed.StringUtils;

public final class VodEnvoiTeleKt {
    /**
     * Prefers the format of the audio track option marked selected and falls back to the player's
     * current audio format when none is; a failure while listing tracks counts as an empty list
     * and also falls back.
     */
    public static final String langueSonJouee(VodFullscreenPlayer player) {
        Format audioFormat;
        if (!player.isOpen()) {
            return null;
        }
        Object pistes;
        try {
            pistes = player.getEngine$app().audioTracks();
        } catch (Throwable th) {
            pistes = new Failure(th);
        }
        if (pistes instanceof Failure) {
            pistes = EmptyList.INSTANCE;
        }
        Iterator it = ((List) pistes).iterator();
        VodPlayerEngine.TrackOption selectedTrack = null;
        while (it.hasNext()) {
            VodPlayerEngine.TrackOption option = (VodPlayerEngine.TrackOption) it.next();
            if (option.getSelected()) {
                selectedTrack = option;
                break;
            }
        }
        if (selectedTrack != null) {
            TrackGroup group = selectedTrack.getGroup();
            audioFormat = group.formats[selectedTrack.getTrackIndex()];
        } else {
            ExoPlayerImpl lecteur = (ExoPlayerImpl) player.getEngine$app().getPlayer();
            lecteur.verifyApplicationThread();
            audioFormat = lecteur.audioFormat;
        }
        String str = audioFormat != null ? audioFormat.language : null;
        // Blank and "und" language codes give null rather than a language.
        if (str != null && !StringUtils.isBlank(str) && !str.equals("und")) {
            return str;
        }
        return null;
    }

    public static final Long positionJouee(VodFullscreenPlayer player) {
        if (!player.isOpen()) {
            return null;
        }
        long del = player.getHorloge$app().position();
        // A negative clock position is clamped to 0.
        return Long.valueOf(del < 0 ? 0L : del);
    }
}
