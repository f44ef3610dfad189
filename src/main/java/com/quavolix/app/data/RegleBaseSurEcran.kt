/*
 * aSignaler allows a report only when the flag is on and the name is present and not ignored, and
 * endroit turns a list of Appel frames into a short "Class.function" label.
 */
package com.quavolix.app.data

// Localise, dans une pile d'appels, le premier appelant de l'application hors du code d'ouverture de la base.
object RegleBaseSurEcran {
    private val OUVERTURE = listOf(
        "com.quavolix.app.data.AppDatabase",
        "com.quavolix.app.data.RegleBaseSurEcran",
    )

    data class Appel(val classe: String, val fonction: String)

    fun aSignaler(enabled: Boolean, name: String?, ignored: Set<String>): Boolean =
        enabled && name != null && name !in ignored

    fun endroit(traceComplete: List<Appel>): String? {
        val premierMetier = traceComplete.firstOrNull {
            it.classe.startsWith("com.quavolix.") &&
                OUVERTURE.none { prefixe -> it.classe.startsWith(prefixe) }
        } ?: return null
        // "com.quavolix.app.ui.Home$load$1" gives "Home", and a class name with no dot keeps
        // everything before '$'.
        val nomCourt = premierMetier.classe.substringAfterLast('.', premierMetier.classe)
            .substringBefore('$')
        return "$nomCourt.${premierMetier.fonction}"
    }
}
