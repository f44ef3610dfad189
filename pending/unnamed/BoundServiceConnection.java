/*
 * Tracks one binding to a service identified by a key and passes its connection events on to each
 * ServiceConnection stored in listeners. bind builds the intent and calls bindService, under a
 * temporarily adjusted StrictMode policy on API 31 and above. When the bind succeeds, it posts a
 * delayed message 1 carrying the key as a timeout. The connect and disconnect callbacks run under
 * the owner's lock: they cancel that pending message, record the binder and component, notify
 * listeners and only then update state.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zzaf;

import java.util.HashMap;
import java.util.concurrent.Executor;

public final class BoundServiceConnection implements ServiceConnection {
    public final ServiceConnector owner;
    public final ServiceKey key;
    public final HashMap listeners;
    public byte state;
    public IBinder binder;
    public ComponentName componentName;
    public boolean bound;

    public BoundServiceConnection(final ServiceConnector owner, final ServiceKey name) {
        this.owner = owner;
        this.key = name;
        this.listeners = new HashMap();
        this.state = 2;
    }

    @Override
    public final void onBindingDied(final ComponentName name) {
        // A dead binding is handled exactly as a disconnect, so listeners receive
        // onServiceDisconnected and the binder is cleared.
        this.onServiceDisconnected(name);
    }

    @Override
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder y) {
        synchronized (this.owner.lock) {
            // Removing the delayed message here keeps the timeout posted in bind from firing after
            // the service has already answered.
            this.owner.handler.removeMessages(1, this.key);
            this.binder = y;
            this.componentName = name;
            for (final Object obj : this.listeners.values()) {
                ((ServiceConnection) obj).onServiceConnected(name, y);
            }
            // state changes only after every listener has been notified, while the lock is still
            // held.
            this.state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        synchronized (this.owner.lock) {
            this.owner.handler.removeMessages(1, this.key);
            this.binder = null;
            this.componentName = name;
            for (final Object obj : this.listeners.values()) {
                ((ServiceConnection) obj).onServiceDisconnected(name);
            }
            this.state = 2;
        }
    }

    public final ConnectionResult bind(final String action, final Executor executor) {
        Intent intent = null;
        try {
            intent = IntentFactory.create(this.owner.context, this.key);
        } catch (final zzaf exc) {
            return exc.a;
        }

        this.state = 3;

        final StrictMode.VmPolicy outerPolicy = StrictMode.getVmPolicy();
        if (Build.VERSION.SDK_INT >= 31) {
            StrictMode.VmPolicy.Builder builder =
                    new StrictMode.VmPolicy.Builder(outerPolicy);
            StrictMode.VmPolicy.Builder builder2 = VmPolicies.adjust(builder);
            StrictMode.VmPolicy policy = builder2.build();
            StrictMode.setVmPolicy(policy);
        }

        // The finally block restores the caller's VM policy on every exit from this block:
        // success, a false result, or an exception from bindService.
        try {
            final ServiceConnector owner = this.owner;
            this.bound = owner.support.bindService(owner.context, action, intent, this, executor);
            if (this.bound) {
                final ServiceConnector owner3 = this.owner;
                final Message obtain = owner3.handler.obtainMessage(1, this.key);
                owner3.handler.sendMessageDelayed(obtain, owner3.timeoutMs);
                return ConnectionResult.SUCCESS;
            }
            // When bindService returns false, the connection is still unbound. An
            // IllegalArgumentException, which unbindService throws for a connection it does not
            // hold, is ignored.
            this.state = 2;
            try {
                final ServiceConnector owner2 = this.owner;
                owner2.support.unbindService(owner2.context, this);
            } catch (final IllegalArgumentException ex) {
            }
            return new ConnectionResult(16, null, null);
        } finally {
            StrictMode.setVmPolicy(outerPolicy);
        }
    }
}
