/*
 * A function reference bound to a page, which passes actions on to that page's executer.
 */
package com.quavolix.app.ui.looping.listes

import kotlin.jvm.internal.FunctionReferenceImpl

/** Référence liée à [PageListeLooping.executer]. */
internal class RestoreFocusExecuter(receiver: Any?) :
    FunctionReferenceImpl(
        1, receiver, PageListeLooping::class.java, "executer", "executer(Lkotlin/jvm/functions/Function0;)V", 0,
    ),
    (() -> Unit) -> Any? {

    /**
     * The receiver must be a PageListeLooping, or the cast throws.
     */
    override fun invoke(action: () -> Unit) {
        (receiver as PageListeLooping).executer(action)
    }
}
