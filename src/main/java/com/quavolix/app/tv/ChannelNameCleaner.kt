/*
 * Cleans a channel name by removing learned prefixes, a trailing "| TV" or "| LIVE" tag, doubled
 * spaces and edge pipes or dashes.
 */
package com.quavolix.app.tv

import com.quavolix.app.titres.NettoyageNoms
import com.quavolix.app.titres.PrefixesActifs

object ChannelNameCleaner {
    private val tvSuffix = Regex("""\s*[|]\s*(?:TV|LIVE)\s*$""")
    private val spaces = Regex("""\s{2,}""")

    fun clean(raw: String, prefixes: Set<String> = PrefixesActifs.appris): String {
        val result = NettoyageNoms.sansPrefixes(raw, prefixes, true)
            .replace(tvSuffix, "")
            .replace(spaces, " ")
            .trim(' ', '|', '-')
        // If cleaning leaves nothing, the trimmed raw name is returned instead.
        return result.ifBlank { raw.trim() }
    }
}
