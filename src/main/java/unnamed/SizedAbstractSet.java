/*
 * A mutable AbstractSet whose size is taken from the abstract computeSize, so subclasses supply
 * the count alongside AbstractSet's iterator.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Set;
import kotlin.jvm.internal.markers.KMutableSet;

public abstract class SizedAbstractSet extends AbstractSet implements Set, KMutableSet {
   public SizedAbstractSet() {
   }

   @Override
   public final int size() {
      return this.computeSize();
   }

   public abstract int computeSize();

   public SizedAbstractSet(int marker) {
   }
}
