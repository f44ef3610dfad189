/*
 * Keeps in a the bytes that xn2.o yields for the standard Base64 alphabet; the URL-safe alphabet
 * is also passed through xn2.o.
 */
package unnamed;

public abstract class a {
   public static final byte[] a;

   static {
      // ei.o is read first so that ei is initialised before the alphabets are built.
      ei ensureLoaded = ei.o;
      a = xn2.o("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").a;
      xn2.o("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
   }
}
