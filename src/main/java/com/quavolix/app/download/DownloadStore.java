/*
 * Keeps download state per guide type, with operations to read it, replace it, or forget it.
 */
package com.quavolix.app.download;

public interface DownloadStore {
    void clear(String guideType);

    DownloadState get(String guideType);

    void put(String guideType, DownloadState etat);
}
