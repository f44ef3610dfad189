package unnamed;

/** The Cast options' default launcher of receiver applications (CastOptions.E); the app adds none. */
public final class LauncherFactory {
}
