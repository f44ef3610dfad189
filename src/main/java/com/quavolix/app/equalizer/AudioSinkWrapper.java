/*
 * Wraps an audio sink and hides passthrough formats from it when they should be decoded in the app
 * instead. For those formats getFormatSupport reports 0 and supportsFormat reports false, while
 * every other format is decided by the wrapped sink. The tunneling switches also tell the
 * factory's StereoPourTunnel whether tunneled output is on, before passing the call on.
 */
package com.quavolix.app.equalizer;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import androidx.media3.common.Format;

import java.util.Locale;
import java.util.Set;

import unnamed.CollectionUtils;

public final class AudioSinkWrapper extends ForwardingAudioSink {
    private final boolean amp;
    final EqualizerRenderersFactory renderersFactory;
    
    public AudioSinkWrapper(AudioSink audioSink, EqualizerRenderersFactory renderersFactory, final boolean ampliActif) {
        super(audioSink);
        this.renderersFactory = renderersFactory;
        amp = ampliActif;
    }
    
    /**
     * A format that is not passthrough returns false. A PCM-only setting returns true. When
     * decoding is off and the amplifier is active, the format is left to the sink. Otherwise it is
     * decoded here if canDecode accepts it or its lower-cased type is in FFMPEG_DECODE. Any
     * exception returns false, which leaves the sink's own answer in place.
     */
    private boolean decodeHere(Format format2) {
        final EqualizerRenderersFactory factory = renderersFactory;
        final boolean ampliActif = amp;
        try {
            final EqualizerRenderersFactory.Companion instance = EqualizerRenderersFactory.Companion;
            final String sampleMimeType = format2.sampleMimeType;
            boolean b;
            if (instance.isPassthroughFormat(sampleMimeType)) {
                if (factory.sonPcmSeulement) {
                    b = true;
                }
                else if (!factory.sonDecode && ampliActif) {
                    b = false;
                }
                else if (!instance.canDecode(sampleMimeType)) {
                    final Set<String> ffmpeg_DECODE = EqualizerRenderersFactory.FFMPEG_DECODE;
                    String lowerCase;
                    if (sampleMimeType != null) {
                        lowerCase = sampleMimeType.toLowerCase(Locale.ROOT);
                    }
                    else {
                        // A null type stays null for the set lookup.
                        lowerCase = null;
                    }
                    b = CollectionUtils.contains(ffmpeg_DECODE, lowerCase);
                }
                else {
                    b = true;
                }
            }
            else {
                b = false;
            }
            return b;
        }
        catch (Throwable e) {
            return false;
        }
    }
    
    @Override
    public void disableTunneling() {
        final StereoPourTunnel stereoPourTunnel = renderersFactory.stereoPourTunnel;
        if (stereoPourTunnel != null) {
            // The flag is set before delegating, so the processor's next onConfigure sees the
            // tunneling state.
            stereoPourTunnel.setSortieTunnel(false);
        }
        super.disableTunneling();
    }
    
    @Override
    public void enableTunnelingV21() {
        final StereoPourTunnel stereoPourTunnel = renderersFactory.stereoPourTunnel;
        if (stereoPourTunnel != null) {
            stereoPourTunnel.setSortieTunnel(true);
        }
        super.enableTunnelingV21();
    }
    
    @Override
    public int getFormatSupport(Format format2) {
        if (this.decodeHere(format2)) {
            return 0;
        }
        return super.getFormatSupport(format2);
    }
    
    @Override
    public boolean supportsFormat(Format format2) {
        return !this.decodeHere(format2) && super.supportsFormat(format2);
    }
}
