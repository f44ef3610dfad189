package unnamed;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SizedAbstractSet extends AbstractSet implements Set, MutableSetMarker {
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
