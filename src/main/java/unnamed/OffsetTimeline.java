/*
 * A decoder output buffer that presents a delegate Subtitle shifted by offsetUs. Time queries
 * subtract the offset before asking the delegate, and event times add it back.
 */
package unnamed;

import androidx.media3.decoder.DecoderOutputBuffer;
import androidx.media3.extractor.text.Subtitle;
import java.util.List;

public abstract class OffsetTimeline extends DecoderOutputBuffer implements Subtitle {
   public Subtitle delegate;
   public long offsetUs;

   @Override
   public final int getEventCount() {
      // The getClass call throws NullPointerException if clear has set delegate to null.
      Subtitle delegate = this.delegate;
      delegate.getClass();
      return delegate.getEventCount();
   }

   @Override
   public final void clear() {
      super.flags = 0;
      super.timeUs = 0L;
      super.size = 0;
      super.ready = false;
      // Clearing drops the delegate, so every Subtitle query throws until a new delegate is set.
      this.delegate = null;
   }

   @Override
   public final int findEventIndex(long timeUs) {
      Subtitle delegate = this.delegate;
      delegate.getClass();
      // With offsetUs 1000, a query at 5000 asks the delegate for 4000, and a delegate event at
      // 4000 is reported at 5000.
      return delegate.findEventIndex(timeUs - this.offsetUs);
   }

   @Override
   public final long getEventTime(int index) {
      Subtitle delegate = this.delegate;
      delegate.getClass();
      long eventTime = delegate.getEventTime(index);
      return eventTime + this.offsetUs;
   }

   @Override
   public final List getItemsAt(long timeUs) {
      Subtitle delegate = this.delegate;
      delegate.getClass();
      return delegate.getItemsAt(timeUs - this.offsetUs);
   }
}
