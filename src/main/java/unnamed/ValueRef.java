/*
 * A mutable reference shared between a block and the callbacks it creates (kotlin's Ref.ObjectRef
 * under another name): element holds the current value.
 */
package unnamed;

public final class ValueRef<T> {
    public T element;
}
