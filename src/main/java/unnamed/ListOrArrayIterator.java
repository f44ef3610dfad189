/*
 * A read-only iterator over either a kotlin AbstractList or an Object[], chosen by the constructor. kind is 0 for the list
 * and 1 for arrays, source holds the list or array, and index is the next position.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.collections.AbstractList;
import kotlin.jvm.internal.markers.KMappedMarker;

public class ListOrArrayIterator implements Iterator, KMappedMarker {
   public int index;
   public final byte kind;
   public final Object source;

   public ListOrArrayIterator(Object[] array) {
      this.kind = 1;
      this.source = array;
   }

   public ListOrArrayIterator(AbstractList list) {
      this.kind = 0;
      this.source = list;
   }

   @Override
   public final boolean hasNext() {
      switch (this.kind) {
         case 0:
            // For the list the bound is re-read from size() on every call rather than fixed at creation.
            return this.index < ((AbstractList) this.source).size();
         default:
            return this.index < ((Object[]) this.source).length;
      }
   }

   @Override
   public final Object next() {
      switch (this.kind) {
         case 0:
            Object value;
            if (this.hasNext()) {
               value = ((AbstractList) this.source).get(this.index++);
            } else {
               // Past the end throwNoSuchElement is called before anything is read, so get is never asked for
               // an index at or beyond size().
               ErreurImpossible.throwNoSuchElement();
               value = null;
            }

            return value;
         default:
            try {
               Object[] array = (Object[]) this.source;
               int position = this.index++;
               return array[position];
            } catch (ArrayIndexOutOfBoundsException exception) {
               // The index is stepped back so a failed next leaves index where it was, and the bounds
               // error becomes a NoSuchElementException.
               this.index--;
               throw new NoSuchElementException(exception.getMessage());
            }
      }
   }

   @Override
   public final void remove() {
      switch (this.kind) {
         case 0:
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
         default:
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
      }
   }
}
