/*
 * Decides from the first bytes of a frame-header unit whether its frame is a sync sample, storing
 * the answer in the public field isDependedOn. The constructor copies at most four bytes into a BitReader and
 * walks the header fields in order, skipping those it doesn't need; each read depends on config
 * flags and earlier fields, so the steps can't be reordered. Config features it does not handle
 * raise NotYetImplementedException.
 */
package androidx.media3.container;

import java.nio.ByteBuffer;

import unnamed.BitReader;
import androidx.media3.common.util.Assertions;
import unnamed.ObuInput;
import unnamed.ObuSequenceConfig;

/**
 * Parses the first bytes of an OBU frame header to determine whether the frame is a sync sample.
 */
public final class ObuFrameHeader {
  /**
   * True when the frame is not shown or its eight refresh bits are nonzero; false when the first
   * header bit is set.
   */
  public final boolean isDependedOn;

  public ObuFrameHeader(ObuSequenceConfig sequenceConfig, ObuInput input)
      throws ObuParser.NotYetImplementedException {
    // Only OBU types 6 and 3 carry a frame header.
    Assertions.checkArgument(input.type == 6 || input.type == 3);

    ByteBuffer obuBuffer = input.buffer;
    byte[] uncompressedHeaderBytes = new byte[Math.min(4, obuBuffer.remaining())];
    // Reading through a read-only view leaves the input buffer's position unchanged.
    obuBuffer.asReadOnlyBuffer().get(uncompressedHeaderBytes);
    BitReader reader = new BitReader(uncompressedHeaderBytes, uncompressedHeaderBytes.length);

    if (sequenceConfig.reducedStillPicture) {
      throw new ObuParser.NotYetImplementedException();
    }

    if (reader.readBit()) {
      isDependedOn = false;
      return;
    }
    int frameType = reader.readBits(2);
    boolean showFrame = reader.readBit();

    if (sequenceConfig.frameIdNumbersPresent) {
      throw new ObuParser.NotYetImplementedException();
    }
    if (!showFrame) {
      isDependedOn = true;
      return;
    }

    boolean errorResilientMode =
        frameType == 3 || frameType == 0 ? true : reader.readBit();

    reader.skipBit();

    if (!sequenceConfig.showFrameFlagsPresent) {
      throw new ObuParser.NotYetImplementedException();
    }
    boolean overrideFrameSizeWithPreviousFrame = reader.readBit();
    if (overrideFrameSizeWithPreviousFrame) {
      if (!sequenceConfig.frameRefsShortSignaling) {
        throw new ObuParser.NotYetImplementedException();
      }
      reader.skipBit();
    }
    if (sequenceConfig.decoderModelInfoPresent) {
      throw new ObuParser.NotYetImplementedException();
    }

    if (frameType != 3) {
      reader.skipBit();
    }

    reader.skipBits(sequenceConfig.bitCount);

    if (frameType != 2 && frameType != 0 && !errorResilientMode) {
      reader.skipBits(3);
    }
    // Frame types 0 and 3 imply all eight refresh bits set.
    isDependedOn =
        frameType == 3 || frameType == 0 ? 255 != 0 : reader.readBits(8) != 0;
  }
}
