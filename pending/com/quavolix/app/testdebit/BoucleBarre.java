/*
 * Casts each object it receives to Barre and returns the result of traiterBarre for it; an object
 * of any other type fails the cast.
 */
package com.quavolix.app.testdebit;

import kotlin.jvm.functions.Function1;

// Rappel appliqué à chaque barre par la boucle du graphique de débit.
public final class BoucleBarre implements Function1 {
    @Override
    public final Object invoke(Object o) {
        return BoucleGraphiqueDebit.traiterBarre((Barre) o);
    }
}
