/*
 * Default for positionDernierBlocage: a Callable0 that always returns null through the shared
 * INSTANCE.
 */
package com.quavolix.app.lofareplay;

import unnamed.Callable0;

final class ValeurNulle implements Callable0 {
    public static final ValeurNulle INSTANCE = new ValeurNulle();
    public ValeurNulle() {}

    @Override
    public final Void invoke() {
        return null;
    }
}
