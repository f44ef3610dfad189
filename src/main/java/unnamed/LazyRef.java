/*
 * A value computed on first use and kept afterwards.
 */
package unnamed;

public interface LazyRef {
    Object value();
}
