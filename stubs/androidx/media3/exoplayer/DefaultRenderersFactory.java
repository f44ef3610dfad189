// Stand-in for media3's DefaultRenderersFactory, which no registry here serves: the extension modes and
// the audio sink that a player's sound would go through (this stand-in renders no sound).
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    protected final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context).build();
    }
}
