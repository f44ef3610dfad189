/*
 * The cause a cut is filed under in the health bulletin, with the short code stored in the
 * per-evening counters ("c|<code>|<evening>"); deCode reads a code back, null when unknown.
 */
package com.quavolix.app.sante

/** Cause d'une coupure. */
enum class Cause(val code: String) {
    FOURNISSEUR("f"),
    INTERNET("i"),
    BOX("b"),
    INCONNUE("x");

    companion object {
        fun deCode(code: String): Cause? = entries.firstOrNull { it.code == code }
    }
}
