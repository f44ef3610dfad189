/*
 * Collects the bytes of one NAL unit, only for the track id it was built for, behind a three-byte
 * start-code prefix. Calls go in the order start, any number of append calls, then dropTail;
 * calling start while a unit is active fails the state check. append grows the array as needed,
 * and dropTail ends the unit and trims its tail. reset clears both flags and leaves length and the
 * data untouched.
 */
package unnamed;

import androidx.media3.common.util.Assertions;

import java.util.Arrays;

/**
 * A buffer that fills itself with data corresponding to a single NAL unit.
 */
public final class NalUnitBuffer2 {

  /**
   * Stored as a short, so ids above 16 bits are truncated: 65537 becomes 1, and start(1) then
   * matches while start(65537) does not.
   */
  public final short trackId;

  public boolean active;
  public boolean discarded;
  public int length;
  public byte[] buffer;

  public NalUnitBuffer2(int trackId) {
    this.trackId = (short) trackId;
    // The new array is zero-filled, so bytes 0 to 2 read 0, 0, 1.
    buffer = new byte[131];
    buffer[2] = 1; // start code
  }

  /**
   * Resets the buffer, dropping any unit that is being filled.
   */
  public void reset() {
    active = false;
    discarded = false;
  }

  /**
   * Called to indicate the start of a NAL unit with the specified trackId.
   * @param trackId The track id
   */
  public void start(int trackId) {
    Assertions.checkState(!active);
    // A non-matching id leaves the buffer inactive, so appends are ignored until the next matching
    // start.
    active = trackId == this.trackId;
    if (active) {
      // Skip the start code.
      length = 3;
      discarded = false;
    }
  }

  /**
   * Called to append NAL unit data if the NAL unit is active. The buffer grows as needed.
   *
   * @param data The holding buffer to read data from.
   * @param offset The offset of the first byte to read.
   * @param limit The limit (exclusive) of the data to read.
   */
  public void append(byte[] data, int offset, int limit) {
    if (!active) {
      return;
    }
    int readLength = limit - offset;
    if (buffer.length < length + readLength) {
      // The new size is double what is needed: with length 100 and 50 new bytes in a 131-byte
      // array, the array grows to 300.
      buffer = Arrays.copyOf(buffer, (length + readLength) * 2);
    }
    System.arraycopy(data, offset, buffer, length, readLength);
    length += readLength;
  }

  /**
   * Ends the current NAL unit, removing the given number of trailing bytes from it.
   *
   * @return Whether a unit was being filled.
   */
  public boolean dropTail(int additionalPadding)  {
    if (!active) {
      return false;
    }

    length -= additionalPadding;
    active = false;
    // discarded is set only when a unit ends here; start and reset clear it again.
    discarded = true;
    return true;
  }

}
