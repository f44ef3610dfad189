/*
 * A RunnableFuture whose work runs through an InterruptibleRunner held in a volatile field. run
 * delegates to that runner and then drops it. When the stored value is a CancellationInfo with
 * wasInterrupted set, interruptTask swaps the runner's current thread for an InterruptBlocker and
 * interrupts that thread. It then marks the runner DONE and unparks the thread if it had parked
 * meanwhile. pendingToString describes the runner while one is held.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public final class CancellableFutureTask extends BaseTaskFuture implements RunnableFuture {
   public volatile InterruptibleRunner runner;

   public CancellableFutureTask(Callable callable) {
      this.runner = new InterruptibleRunner(this, callable);
   }

   @Override
   public final void interruptTask() {
      Object state = this.value;
      // An interrupt is sent only for a cancellation that asked for interruption, with a runner
      // still held and a Thread in its slot.
      if (state instanceof CancellationInfo && ((CancellationInfo)state).wasInterrupted) {
         InterruptibleRunner runner = this.runner;
         if (runner != null) {
            MarkerTask parked = InterruptibleRunner.PARKED;
            MarkerTask done = InterruptibleRunner.DONE;
            Runnable current = (Runnable)runner.get();
            if (current instanceof Thread) {
               InterruptBlocker blocker = new InterruptBlocker(runner);
               blocker.setOwner(Thread.currentThread());
               // If the slot has already changed, the compare-and-set fails and no interrupt is
               // sent.
               if (runner.compareAndSet(current, blocker)) {
                  Thread thread;
                  try {
                     thread = (Thread)current;
                     thread.interrupt();
                  } catch (Throwable error) {
                     // Even when interrupt throws, the slot is set to DONE and a parked thread is
                     // woken before the error is rethrown.
                     if ((Runnable)runner.getAndSet(done) == parked) {
                        LockSupport.unpark((Thread)current);
                     }

                     throw error;
                  }

                  // Wake the runner thread if it parked while being interrupted
                  if ((Runnable)runner.getAndSet(done) == parked) {
                     LockSupport.unpark(thread);
                  }
               }
            }
         }
      }

      // The runner is dropped on every path, so a later run call does nothing and pendingToString
      // falls back to the delay text.
      this.runner = null;
   }

   @Override
   public final String pendingToString() {
      InterruptibleRunner runner = this.runner;
      if (runner != null) {
         String description = runner.toString();
         int length = description.length();
         // Capacity is the description length plus 7, the six characters of "task=[" and the
         // closing "]".
         StringBuilder builder = new StringBuilder(length + 7);
         return ThemeColors.append(builder, "task=[", description, "]").toString();
      } else {
         // With no runner, a scheduled future reports its remaining delay in milliseconds; any
         // other future returns null.
         if ((Object)this instanceof ScheduledFuture) {
            long delay = ((ScheduledFuture)(Object)this).getDelay(TimeUnit.MILLISECONDS);
            int length = String.valueOf(delay).length();
            StringBuilder builder = new StringBuilder(length + 21);
            return ThemeColors.append(builder, "remaining delay=[", delay, "").toString();
         } else {
            return null;
         }
      }
   }

   @Override
   public final void run() {
      InterruptibleRunner runner = this.runner;
      if (runner != null) {
         runner.run();
      }

      this.runner = null;
   }
}
