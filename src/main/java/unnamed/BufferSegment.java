package unnamed;

import java.util.Objects;

/**
 * A segment of a buffer.
 *
 * <p>Each segment in a buffer is a circularly-linked list node referencing the following and
 * preceding segments in the buffer.
 *
 * <p>The underlying byte arrays of segments may be shared between segments. A shared sink is
 * never compacted, and only a segment that owns its data may be written to.
 */
public final class BufferSegment {

  /* ---------------------------------- fields --------------------------- */

  /** The next byte to read is at pos; the first byte available for writing is at limit. */
  public int pos;
  public int limit;

  public final byte[] data;

  /** True if other segments use the same byte array. */
  public boolean shared;

  /** True if this segment may be written to. */
  public final boolean ownsData;

  public BufferSegment next;
  public BufferSegment prev;

  /* -------------------------------- segment methods -------------------- */


  public BufferSegment() {
    this.data = new byte[8192];
    this.ownsData = true;
    this.shared = false;
  }

  public BufferSegment(byte[] data, int pos, int limit, boolean shared) {
    this.data = Objects.requireNonNull(data, "data");
    this.pos = pos;
    this.limit = limit;
    this.shared = shared;
    this.ownsData = false;
  }

  /**
   * Unlinks this segment and returns the next one, or null if it was the only segment in the list.
   */
  public BufferSegment pop() {
    BufferSegment result = next != this ? next : null;

    prev.next = next;
    next.prev = prev;
    next = null;
    prev = null;

    return result;
  }

  /**
   * Adds {@code segment} directly after this segment.
   */
  public void push(BufferSegment segment) {
    Objects.requireNonNull(segment, "segment").prev = this;
    segment.next = next;
    Objects.requireNonNull(next, "next").prev = segment;

    next = segment;
  }

  /**
   * Marks this segment as shared and returns a new segment over the same bytes.
   */
  public BufferSegment share() {
    shared = true;
    return new BufferSegment(data, pos, limit, true);
  }


  /**
   * Moves {@code byteCount} bytes from this segment to {@code sink}.
   *
   * Compacts the sink first when its tail lacks room, and adjusts pos and limit.
   */
  public void writeTo(BufferSegment sink, int byteCount) {
    Objects.requireNonNull(sink, "sink");

    if (!sink.ownsData) {
      ErreurImpossible.throwIllegalState("only owner can write");
      return;
    }

    if (sink.limit + byteCount > 8192) {
      if (sink.shared) {
        Exhausted.fail();
        return;
      }
      if (sink.limit + byteCount - sink.pos > 8192) {
        Exhausted.fail();
        return;
      }
      ArrayUtilsBase.copyBytes(0, sink.pos, sink.limit, sink.data, sink.data);
      sink.limit -= sink.pos;
      sink.pos = 0;
    }

    ArrayUtilsBase.copyBytes(sink.limit, pos, pos + byteCount, data, sink.data);
    sink.limit += byteCount;
    this.pos += byteCount;
  }
}
