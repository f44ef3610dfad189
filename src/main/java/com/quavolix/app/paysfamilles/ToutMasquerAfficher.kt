/*
 * Returns copies of a list order with its hidden ids either cleared or extended by the given ids.
 */
package com.quavolix.app.paysfamilles

import com.quavolix.app.tv.TvListOrder

/** Primitives de masquage global. */
object ToutMasquerAfficher {

    fun toutAfficher(order: TvListOrder): TvListOrder = order.copy(hidden = emptySet())

    fun toutMasquer(order: TvListOrder, ids: Collection<String>): TvListOrder =
        order.copy(hidden = order.hidden + ids)
}
