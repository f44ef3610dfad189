package unnamed;

/** The Cast options' default factory of session listeners (CastOptions.DEFAULT_LISTENER_FACTORY); the app adds none. */
public final class ListenerFactory {
}
