/*
 * Stores a per-key flag that is either "enabled" or "paused". allowsAutomatic is true only for
 * "enabled", so a missing key and a paused key both answer false. Both writes use commit, so the
 * flag is on disk when the call returns.
 */
package com.quavolix.app.playback;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.EqualsUtil;

public final class StartupSafety {
    private final SharedPreferences prefs;

    public StartupSafety(Context context) {
        context.getClass();

        this.prefs = context.getApplicationContext().getSharedPreferences(
            "startup_safety_v128",
            Context.MODE_PRIVATE
        );
    }

    public boolean allowsAutomatic(String key) {
        key.getClass();
        return EqualsUtil.areEqual(prefs.getString(key, ""), "enabled");
    }

    public void enable(String key) {
        key.getClass();
        prefs.edit().putString(key, "enabled").commit();
    }

    public void pause(String key) {
        key.getClass();
        prefs.edit().putString(key, "paused").commit();
    }
}
