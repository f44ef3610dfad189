/*
 * Specializes the session factory so that each session it builds comes from
 * MediaSessions.newSession for the given context.
 */
package unnamed;

import android.content.Context;
import android.media.session.MediaSession;

public final class MediaSessionCreator extends SessionFactory {
    public MediaSessionCreator(Context context) {
        super(context);
    }

    @Override // unnamed.SessionFactory
    public final MediaSession createSession(Context context) {
        return MediaSessions.newSession(context);
    }
}
