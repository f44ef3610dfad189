package unnamed;

/** A provider of sessions of another kind than Cast's, which an options provider may add. */
public abstract class SessionProvider {
}
