/*
 * Purchase object with no effect: construction, closing and resuming do nothing, acheter always
 * returns false, and prix immediately calls back with null.
 */
package com.quavolix.app.licence;

import android.app.Activity;
import android.content.Context;

import kotlin.jvm.functions.Function1;

public final class AchatPlay {

    public AchatPlay(Context context, Function1 surInitialise) {}

    public boolean acheter(Activity activity) {
        return false;
    }

    public void fermer() {}

    public void prix(Function1 sur) {
        sur.invoke(null);
    }

    public void reprendre() {}
}
