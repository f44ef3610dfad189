// Stand-in for media3's BaseDataSource, which no registry here serves: tells the transfer listeners of a
// source's open, reads and close.
package androidx.media3.datasource;

import java.util.ArrayList;

public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private final ArrayList<TransferListener> listeners = new ArrayList<>(1);
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        // Adds a null listener without complaint, and the transfer callbacks would then fail on
        // it, while media3 rejects null here with checkNotNull before the duplicate check.
        if (!listeners.contains(transferListener)) listeners.add(transferListener);
    }

    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener l : listeners) l.onTransferInitializing(this, dataSpec, isNetwork);
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener l : listeners) l.onTransferStart(this, dataSpec, isNetwork);
    }

    protected final void bytesTransferred(int bytesTransferred) {
        for (TransferListener l : listeners) l.onBytesTransferred(this, dataSpec, isNetwork, bytesTransferred);
    }

    protected final void transferEnded() {
        for (TransferListener l : listeners) l.onTransferEnd(this, dataSpec, isNetwork);
        dataSpec = null;
    }
}
