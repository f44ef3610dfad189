/*
 * Persists download state in the private "download_state" SharedPreferences file, using five keys
 * per guide type: ".etag", ".lm", ".part", ".final" and ".imported". put writes all five and clear
 * removes all five, each in one editor. Changes are committed with apply, so they reach disk
 * asynchronously but are visible to later reads in the same process.
 */
package com.quavolix.app.download;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsDownloadStore implements DownloadStore {
    private final SharedPreferences prefs;

    public PrefsDownloadStore(Context contexte) {
        // The application context is used so the store holds no reference to an Activity.
        prefs = contexte.getApplicationContext()
                .getSharedPreferences("download_state", Context.MODE_PRIVATE);
    }

    @Override
    public void clear(String guideType) {
        prefs.edit()
                .remove(guideType + ".etag")
                .remove(guideType + ".lm")
                .remove(guideType + ".part")
                .remove(guideType + ".final")
                .remove(guideType + ".imported")
                .apply();
    }

    @Override
    public DownloadState get(String guideType) {
        // Missing keys read as null strings and zero byte counts, so a cleared type reads back as
        // empty state.
        return new DownloadState(
                prefs.getString(guideType + ".etag", null),
                prefs.getString(guideType + ".lm", null),
                prefs.getLong(guideType + ".part", 0),
                prefs.getLong(guideType + ".final", 0),
                prefs.getString(guideType + ".imported", null));
    }

    @Override
    public void put(String guideType, DownloadState etat) {
        prefs.edit()
                .putString(guideType + ".etag", etat.getEtag())
                .putString(guideType + ".lm", etat.getLastModified())
                .putLong(guideType + ".part", etat.getReceivedBytes())
                .putLong(guideType + ".final", etat.getTotalBytes())
                .putString(guideType + ".imported", etat.getImportedEtag())
                .apply();
    }
}
