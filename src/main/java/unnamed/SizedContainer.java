/*
 * A set under construction (kotlin's SetBuilder) over its entry store; EMPTY is the shared empty
 * one that MediaUtil.activeFromMode gives for a store left empty.
 */
package unnamed;

public final class SizedContainer {
    public static final SizedContainer EMPTY = new SizedContainer(new ContainerStore());
    public final ContainerStore backing;

    public SizedContainer(ContainerStore backing) {
        this.backing = backing;
    }
}
