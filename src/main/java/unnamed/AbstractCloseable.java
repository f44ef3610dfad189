/*
 * Abstract base adding no members to ManagedCloseable; subclasses supply its methods.
 */
package unnamed;

public abstract class AbstractCloseable implements ManagedCloseable {

}
