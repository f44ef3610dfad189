package unnamed;

import android.os.IBinder;

public final class PlaybackServiceProxy extends ServiceProxyBase {
    public PlaybackServiceProxy(IBinder iBinder, String str, byte b) {
        super(iBinder, str, b);
    }
}
