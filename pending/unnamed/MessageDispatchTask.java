/*
 * Runnable with three modes picked by kind. Kind 0 runs a producer and posts its result to a
 * Handler. Kinds 1 and 2 look up the listener registered for a namespace, kind 1 through a
 * NamespaceHost's core and kind 2 through a ChannelHost. They deliver the string payload to that
 * listener, or log a warning when none is registered.
 */
package unnamed;

import android.os.Handler;

import java.util.HashMap;

public final class MessageDispatchTask implements Runnable {
    public final byte kind;

    /**
     * Sets only kind 0; owner, namespace and payload stay null here and must be assigned a
     * ValueProducer, a ResultConsumer and a Handler before run.
     */
    public MessageDispatchTask() {
        this.kind = 0;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Object owner = this.owner;
        Object namespace = this.namespace;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                // Runs the producer and posts its result (null on failure) to the handler
                Object result = null;
                try {
                    result = ((ValueProducer) owner).call();
                } catch (Exception ignored) {
                }
                ((Handler) payload).post(new ResultRunnable((ResultConsumer) namespace, result, (byte) 8));
                return;
            case 1:
                String namespace2 = (String) namespace;
                MessageListener listener;
                // The map lock covers only the lookup, so onMessage runs without holding it.
                synchronized (((NamespaceHost) owner).core.listeners) {
                    listener = (MessageListener) ((NamespaceHost) owner).core.listeners.get(namespace2);
                }
                if (listener != null) {
                    listener.onMessage(((NamespaceHost) owner).core.context, namespace2, (String) payload);
                    return;
                } else {
                    Diagnostics.LOG.warn("Discarded message for unknown namespace '%s'", namespace2);
                    return;
                }
            // Any kind other than 0 and 1 takes this ChannelHost path; the four-argument
            // constructor selects it.
            default:
                String namespace3 = (String) namespace;
                MessageListener listener2;
                synchronized (((ChannelHost) owner).listeners) {
                    listener2 = (MessageListener) ((ChannelHost) owner).listeners.get(namespace3);
                }
                if (listener2 != null) {
                    listener2.onMessage(((ChannelHost) owner).context, namespace3, (String) payload);
                    return;
                } else {
                    ChannelHost.LOG.warn("Discarded message for unknown namespace '%s'", namespace3);
                    return;
                }
        }
    }

    public Object namespace;
    public Object owner;
    public Object payload;

    /**
     * Chooses kind 1, so owner must be a NamespaceHost.
     */
    public MessageDispatchTask(NamespaceHost host, String namespace, String payload) {
        this.kind = 1;
        this.owner = host;
        this.namespace = namespace;
        this.payload = payload;
    }

    public MessageDispatchTask(DispatchContext dispatchContext, ChannelHost host, String namespace, String payload) {
        this.kind = 2;
        this.owner = host;
        this.namespace = namespace;
        this.payload = payload;
    }
}
