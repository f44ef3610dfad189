/*
 * A list view over an existing ArrayList. Every read and write goes straight to items after an
 * index check against this wrapper. Iterators come from ListIteratorAdapter over this object, not
 * over items directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public final class WrappedArrayList extends BaseList {
   /**
    * The constructor keeps the passed ArrayList itself, so changes through either the wrapper or
    * that list are seen by both.
    */
   public final ArrayList items;

   public WrappedArrayList(ArrayList items) {
      super(0);
      this.items = items;
   }

   @Override
   public final void add(int index, Object element) {
      // Insertion validates with the position check, while get, set and removeAt use the element
      // check.
      this.items.add(CollectionUtils.checkPositionIndex(index, this), element);
   }

   @Override
   public final int getSize() {
      return this.items.size();
   }

   @Override
   public final Object removeAt(int index) {
      return this.items.remove(CollectionUtils.checkElementIndex(index, this));
   }

   @Override
   public final void clear() {
      this.items.clear();
   }

   @Override
   public final Object get(int index) {
      return this.items.get(CollectionUtils.checkElementIndex(index, this));
   }

   @Override
   public final Iterator iterator() {
      return new ListIteratorAdapter(this, 0);
   }

   @Override
   public final ListIterator listIterator() {
      return new ListIteratorAdapter(this, 0);
   }

   @Override
   public final Object set(int index, Object element) {
      return this.items.set(CollectionUtils.checkElementIndex(index, this), element);
   }

   @Override
   public final ListIterator listIterator(int index) {
      return new ListIteratorAdapter(this, index);
   }
}
