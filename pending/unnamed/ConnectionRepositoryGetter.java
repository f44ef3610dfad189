/*
 * Defers one of two ConnectionRepository checks until invoke runs, passing the stored repository
 * and threadId. A which of 0 selects checkActiveBeforeErrorRead, and any other value selects
 * checkActiveBeforeHttpGet.
 */
package unnamed;

import com.quavolix.app.connection.ConnectionRepository;
import kotlin.jvm.functions.Function0;

public final class ConnectionRepositoryGetter implements Function0 {
    public ConnectionRepositoryGetter(ConnectionRepository connectionRepository, long j, byte which) {
        this.which = which;
        this.connectionRepository = connectionRepository;
        this.threadId = j;
    }

    @Override
    public final Object invoke() {
        switch (this.which) {
            case 0:
                return ConnectionRepository.checkActiveBeforeErrorRead(this.connectionRepository, this.threadId);
            default:
                return ConnectionRepository.checkActiveBeforeHttpGet(this.connectionRepository, this.threadId);
        }
    }

    /**
     * Fixed at construction; only 0 is matched explicitly.
     */
    public final byte which;
    public final long threadId;
    public final ConnectionRepository connectionRepository;
}
