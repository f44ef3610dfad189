/*
 * Adapts one of three RemoteImageLoader helpers to a one-argument function: type 0 passes an
 * HttpURLConnection to untrackConnection, 1 an InputStream to readStreamBytes and any other type a
 * String to isAllowedHost.
 */
package unnamed;

import com.quavolix.app.tv.RemoteImageLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import kotlin.jvm.functions.Function1;

// Calls one of the loader's helpers, chosen by type.
public final class RemoteImageLoaderFunction implements Function1 {
	public final byte type;

	public final RemoteImageLoader loader;

	@Override
	public final Object invoke(Object obj) {
		// The argument is cast to the type the chosen helper takes, so a mismatch throws
		// ClassCastException.
		switch (this.type) {
			case 0:
				return RemoteImageLoader.untrackConnection(this.loader, (HttpURLConnection) obj);
			case 1:
				return RemoteImageLoader.readStreamBytes(this.loader, (InputStream) obj);
			default:
				return RemoteImageLoader.isAllowedHost(this.loader, (String) obj);
		}
	}

	public RemoteImageLoaderFunction(RemoteImageLoader remoteImageLoader, byte type) {
		this.type = type;
		this.loader = remoteImageLoader;
	}
}
