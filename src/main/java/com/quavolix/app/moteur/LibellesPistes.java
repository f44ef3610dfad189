/*
 * Names of the codecs of a stream's tracks for the diagnostic lines: the audio MIME type becomes the
 * name JournalText gives it, and a track with no MIME type reads as "?".
 */
package com.quavolix.app.moteur;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavolix.app.vod.player.JournalText;

/** Les libellés des pistes pour le diagnostic. */
public final class LibellesPistes {

    public static final LibellesPistes INSTANCE = new LibellesPistes();

    private LibellesPistes() {
    }

    @NonNull
    public final String codecAudio(@Nullable String mime) {
        return mime != null ? JournalText.INSTANCE.audioName(mime) : "?";
    }
}
