/*
 * Remembers one frame rate per string key in the shared preferences file "cadences_direct". It
 * reads back only positive values and writes only when the new value differs from the stored one.
 */
package com.quavolix.app.lecturecommune.cadence;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MemoireCadences {
    public static final Companion Companion = new Companion(null);
    public static final int GARDEES = 5000;
    private final SharedPreferences prefs;

    public MemoireCadences(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("cadences_direct", 0);
    }

    /**
     * A stored value of zero or less reads as null, and so does an absent key, which defaults to
     * 0.
     */
    public final Float cadence(String str) {
        float f = this.prefs.getFloat(str, 0.0f);
        if (f > 0.0f) {
            return Float.valueOf(f);
        }
        return null;
    }

    public final void retenir(String str, float f) {
        // Empty keys and non-positive rates are never stored, since cadence would read them back
        // as null anyway.
        if (str.length() == 0) {
            return;
        }
        if (f <= 0.0f) {
            return;
        }
        Float connue = cadence(str);
        if (connue != null && connue.floatValue() == f) {
            return;
        }
        final SharedPreferences.Editor edit = this.prefs.edit();
        // Once 5000 entries exist, the whole file is cleared in the same edit before the new value
        // is put, so the store holds at most GARDEES entries.
        if (this.prefs.getAll().size() >= GARDEES) {
            edit.clear();
        }
        edit.putFloat(str, f).apply();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
