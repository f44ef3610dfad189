package unnamed;

/** The Cast options' default launcher of receiver applications (CastOptions.DEFAULT_LAUNCHER_FACTORY); the app adds none. */
public final class LauncherFactory {
}
