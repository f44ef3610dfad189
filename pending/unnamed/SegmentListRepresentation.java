/*
 * Segment info backed by an explicit list of segment URIs. Segment numbers map to list positions
 * by subtracting startNumber. The count is the list size, whatever period duration is asked about.
 */
package unnamed;

import java.util.List;

public final class SegmentListRepresentation extends MultiSegmentInfo {
   public final List segments;

   @Override
   public final SegmentUri getSegment(TrackRepresentation representation, long segmentNumber) {
      // With startNumber 1, segment number 1 maps to index 0 and number 3 to index 2. A number
      // below startNumber or past the list end fails in List.get.
      int index = (int)(segmentNumber - this.startNumber);
      return (SegmentUri)this.segments.get(index);
   }

   @Override
   public final long getSegmentCount(long periodDurationUs) {
      return this.segments.size();
   }

   @Override
   public final boolean isExplicit() {
      return true;
   }

   @Override
   public final SegmentInfo copy() {
      long timeShiftDepthUs = this.timeShiftDepthUs;
      long periodStartUs = this.periodStartUs;
      // The copy receives the same segments list reference together with all inherited timing
      // fields.
      return new SegmentListRepresentation(this.initialization, this.timescale, this.offset, this.startNumber, this.duration, this.timeline, this.availabilityOffsetUs, this.segments, timeShiftDepthUs, periodStartUs);
   }

   public SegmentListRepresentation(SegmentUri initialization, long timescale, long offset, long startNumber, long duration, List timeline, long availabilityOffsetUs, List segments, long timeShiftDepthUs, long periodStartUs) {
      super(initialization, timescale, offset, startNumber, duration, timeline, availabilityOffsetUs, timeShiftDepthUs, periodStartUs);
      this.segments = segments;
   }
}
