/*
 * Purchase object with no effect: construction, closing and resuming do nothing, acheter always
 * returns false, and prix immediately calls back with null.
 */
package com.quavolix.app.licence;

import android.app.Activity;
import android.content.Context;

import unnamed.ActionCallback;

public final class AchatPlay {

    public AchatPlay(Context context, ActionCallback surInitialise) {}

    public boolean acheter(Activity activity) {
        return false;
    }

    public void fermer() {}

    public void prix(ActionCallback sur) {
        sur.invoke(null);
    }

    public void reprendre() {}
}
