/*
 * Abstract base that adds nothing to ChildCallback; subclasses supply all behaviour.
 */
package unnamed;

public abstract class BaseRenderer extends ChildCallback {
}
