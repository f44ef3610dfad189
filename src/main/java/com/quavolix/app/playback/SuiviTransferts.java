/*
 * Receives transfer events, each with a time: an opened transfer with byte and count figures, a
 * refusal, a granted permit and a close with its reason. The DefaultImpls version of permisAccorde
 * does nothing.
 */
package com.quavolix.app.playback;

public interface SuiviTransferts {
    void ouvert(long at, long bytes, long count, Integer code, String method);

    void refuse(long at, String reason);

    void permisAccorde(long at, long bytesTransferred);

    void ferme(long at, String reason);

    final class DefaultImpls {
        @Deprecated
        public static void permisAccorde(SuiviTransferts suiviTransferts, long at, long bytesTransferred) {
        }
    }
}
