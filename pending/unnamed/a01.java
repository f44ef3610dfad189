/*
 * Receives frame-rendered callbacks from a media3 codec on the Handler from z92.n and forwards
 * them to the b01 renderer.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import androidx.media3.exoplayer.ExoPlaybackException;

public final class a01 implements iz0, Handler.Callback {
   public final Handler a;
   public final b01 d;

   public a01(b01 renderer, jz0 codec) {
      this.d = renderer;
      this.a = z92.n(this);
      codec.setOnFrameRenderedListener(this, this.a);
   }

   public final void a(long time) {
      b01 renderer = this.d;
      // Calls are dropped once this object is no longer the renderer's tunneling listener or the
      // codec is gone, so late messages cannot reach a replaced codec.
      if (this == renderer.tunnelingOnFrameRenderedListener && renderer.getCodec() != null) {
         if (time == Long.MAX_VALUE) {
            b01._access$2300(renderer);
         } else {
            try {
               renderer.onProcessedTunneledBuffer(time);
            } catch (ExoPlaybackException exception) {
               // The exception is stored on the renderer instead of being thrown from the handler.
               renderer.setPendingPlaybackException(exception);
            }
         }
      }
   }

   @Override
   public final boolean handleMessage(Message message) {
      boolean handled = false;
      if (message.what == 0) {
         // arg1 and arg2 carry the high and low halves of the time.
         long high = (long) message.arg1;
         long low = (long) message.arg2;
         String ignored = z92.a;
         // The mask stops a negative arg2 from spreading sign bits: arg1 = 1 and arg2 = -1 give
         // 4294967296 + 4294967295 = 8589934591.
         this.a(high << 32 | low & 4294967295L);
         handled = true;
      }

      return handled;
   }
}
