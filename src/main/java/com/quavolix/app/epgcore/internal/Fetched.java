/*
 * Holds the result of a download: the file, whether it was reported unchanged, and the
 * TelechargementBilan summary, all fixed at construction.
 */
package com.quavolix.app.epgcore.internal;

import java.io.File;

public final class Fetched {
    private final TelechargementBilan bilan;
    private final File file;
    private final boolean unchanged;

    public Fetched(File file, boolean unchanged, TelechargementBilan bilan) {
        this.file = file;
        this.unchanged = unchanged;
        this.bilan = bilan;
    }

    public final TelechargementBilan getBilan() {
        return this.bilan;
    }

    public final File getFile() {
        return this.file;
    }

    public final boolean getUnchanged() {
        return this.unchanged;
    }
}
