/*
 * Reports cancellation by testing whether the stored value is a CancelledState.
 */
package unnamed;

public abstract class CancellableBase extends FutureBase {
   @Override
   public final boolean isCancelled() {
      return this.value instanceof CancelledState;
   }
}
