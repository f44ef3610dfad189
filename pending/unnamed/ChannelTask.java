/*
 * Runs one of three actions on a StreamConnection, chosen by kind. Kind 0 sends a signal frame
 * with the two int arguments, and kind 1 removes firstArg from the connection's pending streams.
 * Any other kind sends a reset frame for firstArg with secondArg. If a frame write throws an
 * IOException, it is passed to owner.fail, and runTask returns -1 for every kind that completes.
 */
package unnamed;

import java.io.IOException;

public final class ChannelTask extends NamedTask {
    public final byte kind;
    public final StreamConnection owner;
    public final int firstArg;
    public final int secondArg;

    public ChannelTask(final String name,
                       final StreamConnection owner,
                       final int firstArg,
                       final int secondArg,
                       final byte kind) {
        super(name, true);
        this.kind = kind;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final long runTask() {
        switch (kind) {
            case 0:
                try {
                    final StreamConnection o = this.owner;
                    final int fa = this.firstArg;
                    final int sa = this.secondArg;

                    o.frameWriter.sendSignal(fa, sa, true);
                } catch (final IOException exc) {
                    this.owner.fail(2, 2, exc);
                }
                break;

            case 1:
                this.owner.observer.getClass();
                if (this.secondArg == 0) {
                    throw null;
                }
                // Locking the owner keeps this removal from overlapping with other code that also
                // synchronizes on the same connection.
                synchronized (this.owner) {
                    this.owner.pendingStreams.remove(this.firstArg);
                }
                break;

            default:
                try {
                    if (this.secondArg == 0) {
                        throw null;
                    }
                    this.owner.frameWriter.sendReset(this.firstArg, this.secondArg);
                } catch (final IOException exc) {
                    this.owner.fail(2, 2, exc);
                }
                break;
        }
        return -1L;
    }
}
