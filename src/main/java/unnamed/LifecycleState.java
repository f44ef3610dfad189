package unnamed;

/** The lifecycle states a LifecycleEvent leads to, from destroyed up to resumed. */
public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
