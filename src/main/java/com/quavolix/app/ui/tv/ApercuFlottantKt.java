/*
 * Helpers on a TvPage: one poses the floating preview (Kotlin sees ApercuFlottant.Companion as
 * the nested class, not the field), one finds the floating preview installed on the page's preview
 * host, and the other tells whether the player's current source is a tunnel source with tunnelling turned
 * on.
 */
package com.quavolix.app.ui.tv;

import android.widget.FrameLayout;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

public final class ApercuFlottantKt {
    public static final ApercuFlottant apercuFlottant(TvPage page) {
        page.getClass();
        Object tag = page.getPreviewHost$app().getTag();
        // Null when the host has no tag, or its tag is not an ApercuFlottant, e.g. before
        // Companion.poser has run.
        return tag instanceof ApercuFlottant ? (ApercuFlottant) tag : null;
    }

    public static final void poser(TvPage page, FrameLayout cadre, FrameLayout hote) {
        ApercuFlottant.Companion.poser(page, cadre, hote);
    }

    public static final boolean tunnelActif(TvPage page) {
        page.getClass();
        ExoPlayerImpl player = (ExoPlayerImpl) page.getPlayerEngine$app().getPlayer();
        player.verifyApplicationThread();
        MappingTrackSelector source = player.getTrackSelector();
        DefaultTrackSelector tunnel = source instanceof DefaultTrackSelector ? (DefaultTrackSelector) source
                : null;
        if (tunnel == null) return false;
        DefaultTrackSelector.Parameters parametres = tunnel.getParameters();
        return parametres != null
                && parametres.tunnelingEnabled;
    }
}
