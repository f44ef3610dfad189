// Stand-in for media3's DefaultRenderersFactory, which no registry here serves: the extension modes.
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    protected final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
