/*
 * Files a catalogue download already wrote: the copy of a named list and the archive of the
 * others, read again instead of asking the provider.
 */
package unnamed;

import java.io.File;

public final class FichiersTelecharges {
    private final File cacheFile;
    private final File archiveFile;

    public FichiersTelecharges(File cacheFile, File archiveFile) {
        this.cacheFile = cacheFile;
        this.archiveFile = archiveFile;
    }

    public final File getCacheFile() {
        return cacheFile;
    }

    public final File getArchiveFile() {
        return archiveFile;
    }
}
