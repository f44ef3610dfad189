/*
 * Passes a context and a session token straight to its base class constructor and adds nothing of
 * its own.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat$Token;

public final class MediaSessionController extends android.support.v4.media.session.a {
    public MediaSessionController(Context context, MediaSessionCompat$Token token) {
        super(context, token);
    }
}
