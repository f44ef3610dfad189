/*
 * Carries one load-error report and delivers it to two listener styles. accept unpacks a
 * PeriodEventKey payload into window index and period id for a LoadEventListener. invoke passes a
 * PlaybackEventTime payload whole to a PlaybackListener.
 */
package unnamed;

import java.io.IOException;

public final class LoadErrorEvent implements EventAcceptor, ListenerCall {
   /**
    * The payload type must match the delivery method used; the wrong one throws
    * ClassCastException.
    */
   public final Object payload;
   public final LoadTaskInfo loader;
   public final LoadDataSpec dataSpec;
   public final IOException error;
   public final boolean fatal;

   @Override
   public void accept(Object listener) {
      PeriodEventKey key = (PeriodEventKey)this.payload;
      ((LoadEventListener)listener).onLoadError(key.windowIndex, key.periodId, this.loader, this.dataSpec, this.error, this.fatal);
   }

   @Override
   public void invoke(Object listener) {
      PlaybackEventTime eventTime = (PlaybackEventTime)this.payload;
      boolean fatal = this.fatal;
      ((PlaybackListener)listener).onLoadError(eventTime, this.loader, this.dataSpec, this.error, fatal);
   }

   public LoadErrorEvent(Object payload, LoadTaskInfo loader, LoadDataSpec dataSpec, IOException error, boolean fatal) {
      this.payload = payload;
      this.loader = loader;
      this.dataSpec = dataSpec;
      this.error = error;
      this.fatal = fatal;
   }
}
