/*
 * Static wrappers around single platform calls: enabling sender identity on broadcast options,
 * sending a broadcast with an options bundle, giving an AudioTrack builder a Context, and setting
 * a SurfaceView's surface lifecycle.
 */
package unnamed;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.SurfaceView;

public abstract class PlatformCompat {
    public static BroadcastOptions enableShareIdentity(BroadcastOptions broadcastOptions) {
        return broadcastOptions.setShareIdentityEnabled(true);
    }

    public static void sendBroadcastWithExtras(Context context, Intent intent, Bundle bundle) {
        // The null permission means receivers need no particular permission to get this broadcast.
        context.sendBroadcast(intent, null, bundle);
    }

    public static void setBuilderContext(AudioTrack.Builder builder, Context context) {
        builder.setContext(context);
    }

    // 2: the surface follows the view's window attachment
    public static void enableSurfaceLifecycle(SurfaceView surfaceView) {
        surfaceView.setSurfaceLifecycle(2);
    }
}
