package unnamed;

import android.os.IBinder;

/** Base of the binder proxies of the cast and playback services: the remote binder and its interface name. */
public abstract class ServiceProxyBase {
    public final IBinder remote;
    public final String descriptor;

    public ServiceProxyBase(IBinder remote, String descriptor, byte kind) {
        this.remote = remote;
        this.descriptor = descriptor;
    }
}
