/*
 * Holds a DiscoveryService reference next to a shared static logger tagged "DiscoveryManager".
 */
package unnamed;

public final class DiscoveryCoordinator {
    public static final Logger2 LOGGER;
    public final DiscoveryService manager;

    static {
        LOGGER = new Logger2("DiscoveryManager", null);
    }

    public DiscoveryCoordinator(final DiscoveryService manager) {
        this.manager = manager;
    }
}
