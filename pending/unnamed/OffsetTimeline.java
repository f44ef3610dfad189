package unnamed;

import java.util.List;

public abstract class OffsetTimeline extends BufferBase implements TimedTextSource {
   public TimedTextSource delegate;
   public long offsetUs;

   @Override
   public final int getEventCount() {
      TimedTextSource delegate = this.delegate;
      delegate.getClass();
      return delegate.getEventCount();
   }

   @Override
   public final void clear() {
      super.flags = 0;
      super.timeUs = 0L;
      super.size = 0;
      super.ready = false;
      this.delegate = null;
   }

   @Override
   public final int findEventIndex(long timeUs) {
      TimedTextSource delegate = this.delegate;
      delegate.getClass();
      return delegate.findEventIndex(timeUs - this.offsetUs);
   }

   @Override
   public final long getEventTime(int index) {
      TimedTextSource delegate = this.delegate;
      delegate.getClass();
      long eventTime = delegate.getEventTime(index);
      return eventTime + this.offsetUs;
   }

   @Override
   public final List getItemsAt(long timeUs) {
      TimedTextSource delegate = this.delegate;
      delegate.getClass();
      return delegate.getItemsAt(timeUs - this.offsetUs);
   }
}
