package unnamed;

import java.io.IOException;

/**
 * Holds an integer code and an IOException together in two final fields.
 */
public final class IoErrorInfo {
   public final IOException cause;
   public final int code;

   public IoErrorInfo(int code, IOException cause) {
      this.cause = cause;
      this.code = code;
   }
}
