/*
 * Holds one search result and formats its shared meta line from the year and the added or updated
 * date.
 */
package com.quavolix.app.ui.search

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr
import java.text.SimpleDateFormat
import java.util.Date

/**
 * [addedMillis] = date affichée dans la ligne méta ; [dateIsUpdate] = cette date est une mise à
 * jour (libellé « maj » au lieu de « ajout »). Null ⇒ « — » à la place de la date.
 */
data class MediaHit(
    val kind: CatalogKind,
    val externalId: String,
    val title: String,
    val year: String?,
    val imageUrl: String?,
    val addedMillis: Long? = null,
    val dateIsUpdate: Boolean = false,
) {
    /**
     * Builds a new day/month/year formatter in the current Tr locale on each call. A null value
     * gives "—".
     */
    private fun addedLabel(millis: Long?): String = millis?.let {
        SimpleDateFormat("dd/MM/yyyy", Tr.locale()).format(Date(it))
    } ?: "—"

    /** Ligne méta partagée : année · [ajout|maj] date. */
    fun metaLine(): String {
        val when1 = if (dateIsUpdate) "maj" else "ajout"
        // A null year is dropped. For example, year null, addedMillis null and dateIsUpdate false
        // give the translated "ajout" followed by " —", with no separator.
        return listOfNotNull(year, "${Tr.t(when1)} ${addedLabel(addedMillis)}").joinToString("  ·  ")
    }
}
