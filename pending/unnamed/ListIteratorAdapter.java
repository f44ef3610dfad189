/*
 * Walks a list backwards by wrapping its forward ListIterator and swapping each direction: next
 * calls previous, hasNext calls hasPrevious, and indices are mirrored against the list size. Kind
 * 0 wraps a WrappedArrayList and passes set, remove and add through; kind 1 wraps a ReadOnlyList
 * and rejects them with UnsupportedOperationException.
 */
package unnamed;

import java.util.List;
import java.util.ListIterator;

public final class ListIteratorAdapter implements ListIterator, ReadOnlyIterable {
  public final byte kind;
  public final Object source;
  public final ListIterator iterator;

  public int nextIndex() {
    switch (this.kind) {
      case 0:
        // With size 5 and the forward cursor at the end, previousIndex is 4, so the reversed
        // nextIndex is 0.
        return ((WrappedArrayList)this.source).size() - 1 - this.iterator.previousIndex();
      default:
        return ((ReadOnlyList)this.source).size() - 1 - this.iterator.previousIndex();
    }
  }

  public int previousIndex() {
    switch (this.kind) {
      case 0:
        // At that same position the forward nextIndex is 5, giving -1, the start of the reversed
        // walk.
        return ((WrappedArrayList)this.source).size() - 1 - this.iterator.nextIndex();
      default:
        return ((ReadOnlyList)this.source).size() - 1 - this.iterator.nextIndex();
    }
  }

  public boolean hasNext() {
    switch (this.kind) {
      case 0:
        return this.iterator.hasPrevious();
      default:
        return this.iterator.hasPrevious();
    }
  }

  public Object next() {
    switch (this.kind) {
      case 0:
        return this.iterator.previous();
      default:
        return this.iterator.previous();
    }
  }

  public boolean hasPrevious() {
    switch (this.kind) {
      case 0:
        return this.iterator.hasNext();
      default:
        return this.iterator.hasNext();
    }
  }

  public Object previous() {
    switch (this.kind) {
      case 0:
        return this.iterator.next();
      default:
        return this.iterator.next();
    }
  }

  public void set(Object element) {
    switch (this.kind) {
      case 0:
        this.iterator.set(element);
        break;
      default:
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
  }

  public void remove() {
    switch (this.kind) {
      case 0:
        this.iterator.remove();
        break;
      default:
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
  }

  public void add(Object element) {
    switch (this.kind) {
      case 0:
        this.iterator.add(element);
        // Stepping back over the inserted element makes it the next result of previous in the
        // reversed walk, as ListIterator.add requires.
        this.iterator.previous();
        break;
      default:
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
  }

  public ListIteratorAdapter(ReadOnlyList list, int index) {
    this.kind = 1;
    this.source = list;
    // The requested index goes through CollectionUtils.normalizeIndex before the forward iterator
    // is opened, and items is cast to List first.
    this.iterator = ((List)list.items).listIterator(CollectionUtils.normalizeIndex(index, list));
  }

  public ListIteratorAdapter(WrappedArrayList list, int index) {
    this.kind = 0;
    this.source = list;
    this.iterator = list.items.listIterator(CollectionUtils.normalizeIndex(index, list));
  }
}
