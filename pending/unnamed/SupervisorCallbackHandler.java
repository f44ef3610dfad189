/*
 * Handles two message kinds for a ServiceConnectionSupervisor, each under the lock on its
 * connectionStatus map. Message 0 drops a connection record that has no clients left, unbinding it
 * first when bound. Message 1 treats a record still in state 3 as timed out and reports it
 * disconnected. Any other what value returns false, leaving the message unhandled.
 */
package unnamed;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class SupervisorCallbackHandler implements Handler.Callback {
    public final ServiceConnectionSupervisor supervisor;

    public SupervisorCallbackHandler(ServiceConnectionSupervisor supervisor) {
        this.supervisor = supervisor;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                ServiceConnectionSupervisor supervisor = this.supervisor;
                synchronized (supervisor.connectionStatus) {
                    ServiceConnectionKey key = (ServiceConnectionKey) message.obj;
                    ServiceConnectionRecord record = (ServiceConnectionRecord) supervisor.connectionStatus.get(key);
                    // A record that still has clients is kept, and a missing record is ignored.
                    if (record != null && record.clients.isEmpty()) {
                        if (record.bound) {
                            // The pending timeout message for this key is cancelled first, so no
                            // timeout fires for a connection that has been unbound.
                            record.supervisor.handler.removeMessages(1, record.key);
                            ServiceConnectionSupervisor recordSupervisor = record.supervisor;
                            recordSupervisor.connectionTracker.unbindService(recordSupervisor.applicationContext, record);
                            record.bound = false;
                            record.state = 2;
                        }
                        supervisor.connectionStatus.remove(key);
                    }
                }
                return true;
            case 1:
                ServiceConnectionSupervisor owner = this.supervisor;
                synchronized (owner.connectionStatus) {
                    ServiceConnectionKey timedOutKey = (ServiceConnectionKey) message.obj;
                    ServiceConnectionRecord timedOutRecord = (ServiceConnectionRecord) owner.connectionStatus.get(timedOutKey);
                    // Only state 3 counts as a timeout; a record in another state ignores the
                    // message.
                    if (timedOutRecord != null && timedOutRecord.state == 3) {
                        String string = String.valueOf(timedOutKey);
                        // A new Exception is logged to capture the stack trace; the builder is
                        // presized with string.length() + 47, the 47 characters of the fixed
                        // message prefix.
                        Log.e("GmsClientSupervisor", new StringBuilder(string.length() + 47).append("Timeout waiting for ServiceConnection callback ").append(string).toString(), new Exception());
                        ComponentName componentName = timedOutRecord.componentName;
                        if (componentName == null) {
                            timedOutKey.getClass();
                            componentName = null;
                        }
                        // With no component name on the record, a placeholder ComponentName is
                        // used so onServiceDisconnected gets a non-null name.
                        if (componentName == null) {
                            timedOutKey.getClass();
                            componentName = new ComponentName("com.google.android.gms", "unknown");
                        }
                        timedOutRecord.onServiceDisconnected(componentName);
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
