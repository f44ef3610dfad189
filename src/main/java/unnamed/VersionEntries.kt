/*
 * Adds a film version's id to the list of ids whose title corrections the grid looks up.
 */
package unnamed

import com.quavolix.app.film.FilmRepository

object VersionEntries {
    fun addTo(version: FilmRepository.FilmVersion, ids: MutableList<String>) {
        ids.add(version.item.externalId)
    }
}
