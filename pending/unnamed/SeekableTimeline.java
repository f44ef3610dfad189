/*
 * Constant-bitrate seek map turning byte positions into microseconds from the base class's
 * bitrate, data start and frame size, adding a known size and an optional duration. At or past
 * that duration, seeking targets the last full frame instead of the base lookup.
 */
package unnamed;

public final class SeekableTimeline extends BaseSeekable implements SeekableMap {
  public final long size;
  public final long durationUs;

  @Override
  public long positionToUs(long position) {
    // Bytes times 8,000,000 over bits per second gives microseconds: 1,000 bytes past the data
    // start at 128,000 bit/s is 62,500.
    return Math.max(0L, position - dataStart) * 8000000L / bitrate;
  }

  @Override
  public long getSize() {
    return this.size;
  }

  @Override
  public long getDataStart() {
    return this.dataStart;
  }

  @Override
  public int getBitrate() {
    return this.bitrate;
  }

  @Override
  public long getDurationUs() {
    // -9223372036854775807 (Long.MIN_VALUE + 1) marks an unknown duration, which falls back to the
    // base duration.
    if (this.durationUs != -9223372036854775807L) {
      return this.durationUs;
    }

    return this.baseDurationUs;
  }

  @Override
  public SeekPoints getSeekPoints(long timeUs) {
    // At or past the known duration with a known size, seek to the final frame.
    if (durationUs != -9223372036854775807L && timeUs >= durationUs) {
      if (size != -1L) {
        long frameSize = this.frameSize;
        long dataStart = this.dataStart;
        // With size 10,000, data start 100, frame size 400, bitrate 128,000 and duration 600,000,
        // the point is byte 9,600 at 575,000 us.
        long finalFramePosition =
                Math.max(dataStart, size - frameSize);
        long frameDurationUs =
                Math.max(0L, frameSize + dataStart - dataStart)
                        * 8000000L
                        / bitrate;
        SeekPoint finalSeekPoint =
                new SeekPoint(Math.max(0L, durationUs - frameDurationUs), finalFramePosition);
        return new SeekPoints(finalSeekPoint, finalSeekPoint);
      }
    }
    return super.getSeekPoints(timeUs);
  }

  public SeekableTimeline(long size, long dataStartPosition, int constantBitrate, int frameSize,
                          boolean seekable, boolean isVbr, long durationUs) {
    super(seekable, constantBitrate, frameSize, size, dataStartPosition, isVbr);
    this.durationUs = durationUs;
    long knownSize;

    if (size != -1L) {
      knownSize = size;
    } else {
      knownSize = -1;
    }
    this.size = knownSize;
  }
}
