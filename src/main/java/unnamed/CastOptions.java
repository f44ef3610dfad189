package unnamed;

import java.util.List;

/**
 * The Cast options an options provider gives: the receiver application, its launch and media options and the
 * session switches. DEFAULT_LISTENER_FACTORY and DEFAULT_LAUNCHER_FACTORY are the default listener factory and launcher,
 * F the default that must be set.
 */
public final class CastOptions {
    public static final ListenerFactory DEFAULT_LISTENER_FACTORY = new ListenerFactory();
    public static final LauncherFactory DEFAULT_LAUNCHER_FACTORY = new LauncherFactory();
    public static final Object F = new Object();

    public final String receiverApplicationId;
    public final List<String> supportedNamespaces;
    public final LaunchOptions launchOptions;
    public final MediaOptions castMediaOptions;
    public final double volumeDelta;

    public CastOptions(String receiverApplicationId, List<String> supportedNamespaces, boolean stopReceiverApplicationWhenEndingSession,
                       LaunchOptions launchOptions, boolean resumeSavedSession, MediaOptions castMediaOptions,
                       boolean enableReconnectionService, double volumeDelta, boolean enableIpv6Support,
                       boolean outputSwitcherEnabled, boolean remoteToLocalEnabled, List<String> routeIds,
                       boolean sessionTransferEnabled, boolean castConnectEnabled, ListenerFactory listenerFactory,
                       LauncherFactory launcherFactory, boolean flagA, boolean flagB) {
        this.receiverApplicationId = receiverApplicationId;
        this.supportedNamespaces = supportedNamespaces;
        this.launchOptions = launchOptions;
        this.castMediaOptions = castMediaOptions;
        this.volumeDelta = volumeDelta;
    }
}
