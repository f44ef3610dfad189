/*
 * Gives each thread it creates the fixed name "fonts-androidx" and leaves all other thread
 * settings at their defaults.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class FontThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "fonts-androidx");
    }
}
