/*
 * Delivers a decoder-initialized notification to a PlayerEventListener, choosing the audio
 * callbacks for kind 0 and the video callbacks for any other kind.
 */
package unnamed;

public final class DecoderInitializedEvent implements ListenerEvent {
    public final String decoderName;
    public final byte kind;
    public final long initializedTimestampMs;
    public final long initializationDurationMs;
    public final e5 format;

    public DecoderInitializedEvent(e5 format, String decoderName, long j, long j2, byte kind) {
        this.kind = kind;
        this.format = format;
        this.decoderName = decoderName;
        this.initializedTimestampMs = j;
        this.initializationDurationMs = j2;
    }

    @Override
    public final void invoke(Object listener) {
        switch (this.kind) {
            case 0: {
                // The listener must be a PlayerEventListener; anything else fails the cast.
                PlayerEventListener eventListener = (PlayerEventListener) listener;
                e5 eventFormat = this.format;
                String str = this.decoderName;
                long j = this.initializedTimestampMs;
                // Each listener gets both overloads: first format, name and
                // initializedTimestampMs, then the four-argument form with
                // initializationDurationMs third and initializedTimestampMs last.
                eventListener.onAudioDecoderInitialized(eventFormat, str, j);
                eventListener.onAudioDecoderInitialized(this.format, this.decoderName, this.initializationDurationMs, j);
                return;
            }
            // Any kind other than 0 takes this branch and calls the video pair in the same order
            // with the same arguments.
            default: {
                PlayerEventListener eventListener2 = (PlayerEventListener) listener;
                e5 eventFormat2 = this.format;
                String str2 = this.decoderName;
                long j = this.initializedTimestampMs;
                eventListener2.onVideoDecoderInitialized(eventFormat2, str2, j);
                eventListener2.onVideoDecoderInitialized(this.format, this.decoderName, this.initializationDurationMs, j);
            }
        }
    }
}
