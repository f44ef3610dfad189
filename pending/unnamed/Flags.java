/*
 * Holds the FLAG_NONE constant, set to zero when the class is initialised.
 */
package unnamed;

public abstract class Flags {
   public static final int FLAG_NONE;

   static {
      FLAG_NONE = 0;
      int base = FlagDefaults.BASE;
   }
}
