/*
 * Opens a FluxReseau starting at the given position, failing with IOException.
 */
package com.quavolix.app.lofareplay;

import java.io.IOException;

public interface SourceReseau {
    FluxReseau ouvrir(long position) throws IOException;
}
