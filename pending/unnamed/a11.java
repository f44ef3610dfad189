/*
 * Interface extending gv1 in which positions are longs; e takes parallel arrays of selections,
 * keep flags, streams and reset flags.
 */
package unnamed;

public interface a11 extends gv1 {
   void s(long position, boolean flag);

   long t(long position);

   y52 n();

   void h();

   void m(z01 callback, long position);

   long k();

   void r();

   long l(long position, ku1 parameters);

   long e(f80[] selections, boolean[] keepFlags, lt1[] streams, boolean[] resetFlags, long position);
}
