/*
 * A read-only iterator over either a kotlin AbstractList or an Object[], chosen by the constructor. a is 0 for the list
 * and 1 for arrays, e holds the source, and d is the next index.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.collections.AbstractList;
import kotlin.jvm.internal.markers.KMappedMarker;

public class a0 implements Iterator, KMappedMarker {
   public int d;
   public final byte a;
   public final Object e;

   public a0(Object[] array) {
      this.a = 1;
      this.e = array;
   }

   public a0(AbstractList list) {
      this.a = 0;
      this.e = list;
   }

   @Override
   public final boolean hasNext() {
      switch (this.a) {
         case 0:
            // For the list the bound is re-read from size() on every call rather than fixed at creation.
            return this.d < ((AbstractList) this.e).size();
         default:
            return this.d < ((Object[]) this.e).length;
      }
   }

   @Override
   public final Object next() {
      switch (this.a) {
         case 0:
            Object value;
            if (this.hasNext()) {
               value = ((AbstractList) this.e).get(this.d++);
            } else {
               // Past the end throwNoSuchElement is called before anything is read, so get is never asked for
               // an index at or beyond size().
               ErreurImpossible.throwNoSuchElement();
               value = null;
            }

            return value;
         default:
            try {
               Object[] array = (Object[]) this.e;
               int position = this.d++;
               return array[position];
            } catch (ArrayIndexOutOfBoundsException exception) {
               // The index is stepped back so a failed next leaves d where it was, and the bounds
               // error becomes a NoSuchElementException.
               this.d--;
               throw new NoSuchElementException(exception.getMessage());
            }
      }
   }

   @Override
   public final void remove() {
      switch (this.a) {
         case 0:
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
         default:
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
      }
   }
}
