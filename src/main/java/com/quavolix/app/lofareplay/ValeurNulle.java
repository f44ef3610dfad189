/*
 * Default for positionDernierBlocage: a Function0 that always returns null through the shared
 * INSTANCE.
 */
package com.quavolix.app.lofareplay;

import kotlin.jvm.functions.Function0;

final class ValeurNulle implements Function0 {
    public static final ValeurNulle INSTANCE = new ValeurNulle();
    public ValeurNulle() {}

    @Override
    public final Void invoke() {
        return null;
    }
}
