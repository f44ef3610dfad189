/*
 * Maps a List through WorkSpec.a for use as a Mapper, and holds two static helpers that always
 * throw IllegalStateException.
 */
package unnamed;

import androidx.arch.core.util.Function;

import androidx.work.impl.model.WorkSpec;

import java.util.List;

public final class WorkSpecListMapper implements Function {
  @Override
  public Object apply(Object p1) { return WorkSpec.a((List) p1); }

  /**
   * The message ends with totalSize; bytesWritten only sets the builder's starting capacity.
   */
  public static void throwNegativeSize(int bytesWritten, int totalSize) {
        StringBuilder message = new StringBuilder(bytesWritten);
        message.append((Object) "serialized size must be non-negative, was ");
        message.append(totalSize);
        throw new IllegalStateException(message.toString());
  }

  public static void throwIllegalState(String message, Throwable th) {
    throw new IllegalStateException(message, th);
  }
}
