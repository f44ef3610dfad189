package unnamed;

/** The Cast options' default factory of session listeners (CastOptions.D); the app adds none. */
public final class ListenerFactory {
}
