/*
 * Helpers on a TvPage: one finds the floating preview installed on the page's preview host, and
 * the other tells whether the player's current source is a tunnel source with tunnelling turned
 * on.
 */
package com.quavolix.app.ui.tv;

import unnamed.PlayerImpl;
import unnamed.TrackSource;
import unnamed.TunnelParameters;
import unnamed.TunnelSource;

public final class ApercuFlottantKt {
    public static final ApercuFlottant apercuFlottant(TvPage page) {
        page.getClass();
        Object tag = page.getPreviewHost$app().getTag();
        // Null when the host has no tag, or its tag is not an ApercuFlottant, e.g. before
        // Companion.poser has run.
        return tag instanceof ApercuFlottant ? (ApercuFlottant) tag : null;
    }

    public static final boolean tunnelActif(TvPage page) {
        page.getClass();
        PlayerImpl player = (PlayerImpl) page.getPlayerEngine$app().getPlayer();
        player.refresh();
        TrackSource source = player.source;
        TunnelSource tunnel = source instanceof TunnelSource ? (TunnelSource) source
                : null;
        if (tunnel == null) return false;
        TunnelParameters parametres = tunnel.getParameters();
        return parametres != null
                && parametres.tunnel;
    }
}
