/*
 * The entry store of a SizedContainer (kotlin's MapBuilder): size counts the entries, and compact
 * ends the building; this store keeps no removed slots, so there is nothing to squeeze out.
 */
package unnamed;

public final class ContainerStore {
    public int size;

    public void compact() {
    }
}
