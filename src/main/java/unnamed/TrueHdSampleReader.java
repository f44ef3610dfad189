/*
 * Batches consecutive TrueHD samples into chunks of up to 16, so each chunk produces one metadata
 * entry on the track output. Call sniffHeader first: until it finds the sync word in the first 10
 * peeked bytes, started stays false and queueSample ignores every sample. queueSample keeps the
 * first sample's time and flags, adds up the sizes and records the latest offset.
 * finalizePendingSample writes the chunk out and zeroes the count, either on the 16th sample or
 * when called directly at a boundary.
 */
package unnamed;

import androidx.media3.common.util.Assertions;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.TrackOutput.CryptoData;

/** Groups TrueHD samples into chunks before passing their metadata to a track output. */
public final class TrueHdSampleReader {

  /**
   * Filled by sniffHeader with the first 10 bytes of the input; bytes 4 to 7 hold the sync word
   * and byte 8 or 9 holds the field that is checked.
   */
  public final byte[] headerBuffer;

  public boolean started;

  public int chunkSampleCount;
  public long pendingSampleTimeUs;
  public int pendingSampleFlags;
  public int pendingSampleSize;

  /**
   * Offset of the most recently queued sample; queueSample compares it with each new sample's end
   * offset before accepting that sample.
   */
  public int pendingSampleOffset;

  public TrueHdSampleReader() {
    headerBuffer = new byte[10];
  }

  /**
   * Outputs the metadata of the pending chunk, if it holds any samples.
   *
   * @param trackOutput The track output to queue the chunk.
   * @param cryptoData Crypto data for the chunk.
   */
  public void finalizePendingSample(TrackOutput trackOutput, CryptoData cryptoData) {
    // A count of zero means nothing is pending, so a second call in a row writes nothing.
    if (chunkSampleCount > 0) {
      trackOutput.sampleMetadata(
          pendingSampleTimeUs,
          pendingSampleFlags,
          pendingSampleSize,
          pendingSampleOffset,
          cryptoData);
      chunkSampleCount = 0;
    }
  }

  public void queueSample(
      TrackOutput trackOutput,
      long timeUs,
      int flags,
      int size,
      int offset,
      CryptoData cryptoData) {
    Assertions.checkArgument(
        pendingSampleOffset <= size + offset,
        "TrueHD chunk samples must be contiguous in the sample queue.");

    // Before a header has been sniffed, samples are dropped and no chunk state changes.
    if (started) {
      int previousCount = chunkSampleCount;
      int sampleCount = chunkSampleCount = previousCount + 1;
      // The first sample of a chunk sets the chunk's time and flags, and restarts the size total
      // left over from the previous chunk.
      if (previousCount == 0) {
        pendingSampleTimeUs = timeUs;
        pendingSampleFlags = flags;
        pendingSampleSize = 0;
      }
      pendingSampleSize += size;
      // The reported offset is that of the last sample in the chunk, not the first.
      pendingSampleOffset = offset;
      // A chunk holds at most 16 samples.
      if (sampleCount >= 16) {
        finalizePendingSample(trackOutput, cryptoData);
      }
    }
  }

  public void sniffHeader(ExtractorInput input) {
    if (!started) {
      int headerOffset = 0;
      input.peekFully(headerBuffer, 0, headerBuffer.length);
      // Resetting the peek position leaves the read position unchanged, so the same bytes are
      // parsed later.
      input.resetPeekPosition();
      // Check the sync word.
      if (headerBuffer[4] != (byte) 0xF8
          || headerBuffer[5] != (byte) 0x72
          || headerBuffer[6] != (byte) 0x6F
          || (headerBuffer[7] & 0xFE) != 0xBA) {
        headerOffset = 0;
      } else {
        // Reads the field from byte 9 when byte 7 is exactly 0xBB, and from byte 8 otherwise (byte
        // 7 can only be 0xBA or 0xBB here).
        headerOffset = ((headerBuffer[7] & 0xFF) == 0xBB ? 1 : 0) != 0 ? 9 : 8;
        // Bits 4 to 6 of the chosen byte shift 40 left: a field of 0 gives 40 and a field of 2
        // gives 160, so this branch never yields zero.
        headerOffset =
            40 << ((headerBuffer[headerOffset] >> 4) & 0x7);
      }
      // Zero comes only from a failed sync word check; the method then returns and is tried again
      // on the next call.
      if (headerOffset == 0) {
        return;
      }
      started = true;
    }
  }
}
