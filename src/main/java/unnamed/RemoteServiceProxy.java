/*
 * Ties RemoteServiceApi to a ServiceProxyBase built from a binder, descriptor and flag, adding no
 * behavior.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteServiceProxy extends ServiceProxyBase implements RemoteServiceApi {
    public RemoteServiceProxy(IBinder binder, String descriptor, byte flag) {
        super(binder, descriptor, flag);
    }
}
