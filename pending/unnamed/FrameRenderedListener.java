/*
 * Forwards MediaCodec frame-rendered callbacks to a TunnelingFrameListener. The platform level
 * decides whether the presentation time is posted to that listener's handler or handled directly.
 */
package unnamed;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

public final class FrameRenderedListener implements MediaCodec.OnFrameRenderedListener {
    public final byte kind;
    public final FrameRenderedCallback target;

    public FrameRenderedListener(CodecAdapter adapter, FrameRenderedCallback callback, byte b) {
        this.kind = b;
        this.target = callback;
    }

    @Override
    public final void onFrameRendered(MediaCodec mediaCodec, long presentationTimeUs, long nanoTime) {
        byte b = this.kind;
        FrameRenderedCallback callback = this.target;
        // Every kind takes the same path, so target must always be a TunnelingFrameListener or the
        // cast fails.
        switch (b) {
            case 0:
            default:
                TunnelingFrameListener tunnelingFrameListener = (TunnelingFrameListener) callback;
                Handler handler = tunnelingFrameListener.handler;
                // Before API 30 the timestamp is split into two ints and posted to the handler.
                if (Build.VERSION.SDK_INT < 30) {
                    // Message arguments are ints, so the 64-bit time is split: arg1 holds the
                    // upper 32 bits and arg2 the lower 32. For example, 0x100000002 gives arg1 1
                    // and arg2 2. Sending to the front puts this message ahead of messages already
                    // queued.
                    handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 0, (int) (presentationTimeUs >> 32), (int) presentationTimeUs));
                    return;
                } else {
                    // On API 30 and later the time is handled within this callback, with no
                    // handler hop.
                    tunnelingFrameListener.handleProcessedBuffer(presentationTimeUs);
                    return;
                }
        }
    }
}
