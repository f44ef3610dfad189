/*
 * DEFAULT_MODE is assigned in the static block, so it is not a compile-time constant, and reading
 * it starts class initialization and the hooks.
 */
package unnamed;

public abstract class Bootstrap {
    public static final int DEFAULT_MODE;

    // Runs the startup hooks in a fixed order when the class is loaded.
    static {
        DEFAULT_MODE = 0;
        StartupHooks.warmUp();
        StartupHooks.preload();
        StartupHooks.register();
        StartupHooks.activate();
    }
}
