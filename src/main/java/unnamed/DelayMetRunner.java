/*
 * Runnable that calls one of two static methods of DelayMetCommandHandler on the stored handler.
 * Kind 0 calls a; any other kind calls b.
 */
package unnamed;

import androidx.work.impl.background.systemalarm.DelayMetCommandHandler;

public final class DelayMetRunner implements Runnable {
   public final byte kind;
   public final DelayMetCommandHandler handler;

   public DelayMetRunner(DelayMetCommandHandler handler, byte kind) {
      this.kind = kind;
      this.handler = handler;
   }

   @Override
   public final void run() {
      byte kind = this.kind;
      DelayMetCommandHandler handler = this.handler;
      switch (kind) {
         case 0:
            DelayMetCommandHandler.a(handler);
            break;
         default:
            DelayMetCommandHandler.b(handler);
      }

   }
}
