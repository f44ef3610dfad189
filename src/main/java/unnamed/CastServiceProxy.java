/*
 * A ServiceProxyBase subclass that passes its binder, string and byte straight to its superclass.
 */
package unnamed;

import android.os.IBinder;

public final class CastServiceProxy extends ServiceProxyBase {
    public CastServiceProxy(IBinder iBinder, String str, byte b) {
        super(iBinder, str, b);
    }
}
