/*
 * Keeps download states in a HashMap, and every access synchronizes on that map so calls from
 * several threads do not interleave.
 */
package com.quavolix.app.download;

import java.util.HashMap;

/**
 * Stockage en mémoire : l'état ne survit pas au processus.
 */
public final class MemoryDownloadStore implements DownloadStore {
    private final HashMap<String, DownloadState> map = new HashMap<>();

    @Override
    public void clear(String guideType) {
        synchronized (map) {
            map.remove(guideType);
        }
    }

    @Override
    public DownloadState get(String guideType) {
        synchronized (map) {
            DownloadState etat = map.get(guideType);
            // An unknown guide type yields a fresh default DownloadState instead of null. That
            // default is not stored.
            return etat != null ? etat : new DownloadState();
        }
    }

    @Override
    public void put(String guideType, DownloadState etat) {
        synchronized (map) {
            map.put(guideType, etat);
        }
    }
}
